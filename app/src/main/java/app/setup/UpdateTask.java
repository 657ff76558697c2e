/*
 * Update work selected by mode. Mode 0 fetches release info and posts it as UI kind 13. Mode 1
 * downloads the APK for activity.release, stores it in apkFile, then posts a mode 2 task through
 * runOnUiThread. That default branch runs on the UI thread, so the file is already set when it
 * hides progress and shows the update state, unless updateDone. Failures in modes 0 and 1 post
 * kind 12 with a message.
 */
package app.setup;

import android.view.View;

import app.common.UiUpdateRunnable;

import com.obsarel.boardsetup.SetupUpdateActivity;

import java.io.File;
import java.io.IOException;

public final class UpdateTask implements Runnable {
    public final int mode;
    public final SetupUpdateActivity activity;

    public UpdateTask(SetupUpdateActivity activity, int mode) { this.mode = mode; this.activity = activity; }

    @Override public void run() {
        switch (mode) {
            case 0:
                try { ReleaseInfo info = UpdateChecker.fetchUpdate(activity);
                    activity.runOnUiThread(new UiUpdateRunnable(13, activity, info));
                } catch (Exception ignored) { activity.runOnUiThread(new UiUpdateRunnable(12, activity, "Update check nahi hua. Internet check karke dobara try karein.")); }
                return;
            case 1:
                try { ReleaseInfo release = activity.release;
                    // Only one download may run at a time: a second one fails at once instead of
                    // waiting.
                    if (!UpdateChecker.updateRunning.compareAndSet(false, true)) {
                        throw new IOException("Ek update download pehle se chal raha hai");
                    }
                    File apk;
                    // The finally clears the flag even when downloadApk throws, so a failed
                    // download does not block later attempts.
                    try { apk = UpdateChecker.downloadApk(activity, release); } finally { UpdateChecker.updateRunning.set(false); }
                    activity.apkFile = apk; activity.runOnUiThread(new UpdateTask(activity, 2));
                } catch (Exception error) { activity.runOnUiThread(new UiUpdateRunnable(12, activity, "Update verify/install nahi hua. Dobara check karein. " + error.getMessage())); }
                return;
            default: if (!activity.updateDone) { activity.progressView.setVisibility(View.GONE); activity.showUpdateState(); } }
    }
}
