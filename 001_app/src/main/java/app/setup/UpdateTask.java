package app.setup;

import android.view.View;

import app.common.UiUpdateRunnable;

import com.obsarel.boardsetup.SetupUpdateActivity;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class UpdateTask implements Runnable {
    public final int mode;
    public final SetupUpdateActivity activity;

    public UpdateTask(SetupUpdateActivity activity, int mode) { this.mode = mode; this.activity = activity; }

    /**
     * Mode 0 checks for an update and mode 1 downloads, both off the UI thread. Any other mode
     * runs on the UI thread after a download.
     */
    @Override public void run() {
        switch (mode) {
            case 0: SetupUpdateActivity owner = activity;
                try { ReleaseInfo info = UpdateChecker.fetchUpdate(owner);
                    owner.runOnUiThread(new UiUpdateRunnable(13, owner, info));
                } catch (Exception ignored) { owner.runOnUiThread(new UiUpdateRunnable(12, owner, "Update check nahi hua. Internet check karke dobara try karein.")); }
                return;
            case 1: SetupUpdateActivity activity1 = activity;
                try { ReleaseInfo release = activity1.release;
                    // only one download may run at a time
                    AtomicBoolean running = UpdateChecker.updateRunning;
                    // A second concurrent download fails at once instead of waiting.
                    if (!running.compareAndSet(false, true)) {
                        throw new IOException("Ek update download pehle se chal raha hai");
                    }
                    File apk;
                    // finally clears the flag even when the download throws, so later attempts are
                    // not blocked.
                    try { apk = UpdateChecker.downloadApk(activity1, release); } finally { running.set(false); }
                    // apkFile is set before mode 2 is posted, so the UI step sees it.
                    activity1.apkFile = apk; activity1.runOnUiThread(new UpdateTask(activity1, 2));
                } catch (Exception error) { activity1.runOnUiThread(new UiUpdateRunnable(12, activity1, "Update verify/install nahi hua. Dobara check karein. " + error.getMessage())); }
                return;
            // Skipped once updateDone is set.
            default: if (!activity.updateDone) { activity.progressView.setVisibility(View.GONE); activity.showUpdateState(); } }
    }
}
