/*
 * Builds the update screen in code and starts a background check, then shows either the newer
 * release or hands a downloaded APK to a PackageInstaller session. The activity passes itself to
 * UpdateTask and to SetupUpdateClickListener, and they share its public fields. showUpdateState
 * reads those fields to choose between three outcomes: installing, no update, or offering the
 * release. showUpdateState changes views, so it has to run on the UI thread.
 */
package com.obsarel.boardsetup;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.setup.AdbConnection;
import app.setup.ReleaseInfo;
import app.setup.SetupUpdateClickListener;
import app.setup.UpdateTask;
import app.ui.UiHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Checks the update feed, and downloads, verifies and hands over a newer release. */
public final class SetupUpdateActivity extends Activity {
    /**
     * When null, showUpdateState reports no new update and hides the update button.
     */
    public ReleaseInfo release;
    /**
     * Once set, showUpdateState installs this file and no longer looks at release, so apkFile
     * takes precedence.
     */
    public File apkFile;
    /**
     * Set only after the install session was committed without an IOException.
     */
    public boolean updateDone;
    public ProgressBar progressView;
    public TextView statusText;
    public Button updateButton;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdbConnection page = UiHelper.createPageLayout(this);
        UiHelper.addWithMargins(this, page.content, UiHelper.createTextView(this, "Mobile app update", 24, true), 8, 4);
        statusText = UiHelper.createTextView(this, "Update check ho raha hai…", 15, false);
        UiHelper.addWithMargins(this, page.content, statusText, 4, 8);
        progressView = new ProgressBar(this);
        UiHelper.addWithMargins(this, page.content, progressView, 4, 4);
        updateButton = UiHelper.createButton(this, "Update karein");
        // Stays hidden until showUpdateState finds a release to offer.
        updateButton.setVisibility(View.GONE);
        // Both buttons share one listener class and differ only by the code passed in: 0 for
        // update, 1 for close.
        updateButton.setOnClickListener(new SetupUpdateClickListener(this, 0));
        UiHelper.addWithMargins(this, page.content, updateButton, 6, 6);
        Button close = UiHelper.createButton(this, "Band karein");
        close.setOnClickListener(new SetupUpdateClickListener(this, 1));
        UiHelper.addWithMargins(this, page.content, close, 6, 6);
        // The check runs on its own thread, so onCreate returns without waiting for it.
        new Thread(new UpdateTask(this, 0), "setup-update-check").start();
    }

    /** Shows the release in hand, or, after a verified download, hands the APK to the installer. */
    public void showUpdateState() {
        // A failed install enables the button again so the user can start another attempt.
        if (apkFile != null) {
            try {
                install(apkFile);
                updateDone = true;
                statusText.setText("Update verify ho gaya. Android installer mein Install dabaiye.");
            } catch (IOException e) {
                statusText.setText("Update verify/install nahi hua. Dobara check karein. " + e.getMessage());
                updateButton.setEnabled(true);
            }
            return;
        }
        if (release == null) {
            statusText.setText("Koi naya update nahi hai.");
            updateButton.setVisibility(View.GONE);
            return;
        }
        statusText.setText("Naya version " + release.version + " available hai.\n" + release.notes);
        updateButton.setVisibility(View.VISIBLE);
        updateButton.setEnabled(true);
    }

    /**
     * Writes the whole APK into one full-install session and commits it; the system then asks the
     * user to confirm, which is why the status text tells them to press Install.
     */
    private void install(File apk) throws IOException {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        int sessionId = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            // The file length is passed as the expected size, and fsync makes sure the bytes are
            // written out before commit.
            try (InputStream input = new FileInputStream(apk); OutputStream output = session.openWrite("update.apk", 0, apk.length())) {
                input.transferTo(output);
                session.fsync(output);
            }
            // The status sender points back at this activity; FLAG_IMMUTABLE keeps the installer
            // from changing the intent, and FLAG_UPDATE_CURRENT reuses the pending intent with
            // request code 0.
            session.commit(PendingIntent.getActivity(this, 0, new Intent(this, SetupUpdateActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).getIntentSender());
        }
    }
}
