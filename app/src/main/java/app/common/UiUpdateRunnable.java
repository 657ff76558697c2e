/*
 * Runnable posted to the UI thread that writes a result into one of two activities, choosing the
 * branch by kind and casting activity and value to match it. MainActivity posts kind 11 with a
 * SetupStatusReadback through runOnUi, so a result from a superseded attempt never gets here.
 */
package app.common;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import app.setup.AdbCredentials;
import app.setup.DeviceInfoClickListener;
import app.setup.ReleaseInfo;
import app.setup.SetupStatusReadback;
import app.ui.UiHelper;

import com.obsarel.boardsetup.MainActivity;
import com.obsarel.boardsetup.SetupUpdateActivity;

/**
 * UI-thread step. Kind 11 shows a board readback on MainActivity; 12 shows a message on
 * SetupUpdateActivity; 13 shows the release found there, or that there is none.
 */
public final class UiUpdateRunnable implements Runnable {
    public final int kind;
    public final Activity activity;
    public final Object value;

    public UiUpdateRunnable(int kind, Activity activity, Object value) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }

    @Override public void run() {
        switch (kind) {
            case 11: {
                MainActivity owner = (MainActivity) activity;
                SetupStatusReadback readback = (SetupStatusReadback) value;
                // Later board actions must name this board's Device ID.
                owner.deviceInfo.address = readback.deviceId;
                owner.statusPanel.removeAllViews();
                UiHelper.addInfoRow(owner, owner.statusPanel, "Device ID", readback.deviceId, true);
                // An AdbCredentials with no key or certificate serves only to carry the Device ID
                // to the copy button's listener (kind 1).
                AdbCredentials copied = new AdbCredentials((java.security.PrivateKey) null, null);
                copied.deviceId = readback.deviceId;
                Button copy = UiHelper.createButton(owner, "Device ID copy karein");
                copy.setOnClickListener(new DeviceInfoClickListener(owner, copied, 1));
                UiHelper.addWithMargins(owner, owner.statusPanel, copy, 4, 4);
                UiHelper.addInfoRow(owner, owner.statusPanel, "Factory-reset permission",
                        readback.factoryResetAllowed ? "ENABLED" : "DISABLED", false);
                owner.statusPanel.addView(UiHelper.createTextView(owner, readback.describe(), 14, false));
                owner.statusPanel.setVisibility(View.VISIBLE);
                // Ends the busy state in both cases; only the wording depends on whether the
                // readback reports local setup as protected.
                owner.setBusy(readback.isLocalSetupProtected() ? "Board setup verified" : "Board status mila", false);
                return;
            }
            case 12: {
                SetupUpdateActivity owner = (SetupUpdateActivity) activity;
                owner.progressView.setVisibility(View.GONE);
                owner.statusText.setText((String) value);
                // The button is enabled only when a release was already found; a message alone
                // never enables it.
                owner.updateButton.setEnabled(owner.release != null);
                return;
            }
            // Any kind other than 11 and 12 lands here and takes value as a ReleaseInfo, which is
            // null when no release was found.
            default: {
                SetupUpdateActivity owner = (SetupUpdateActivity) activity;
                owner.release = (ReleaseInfo) value;
                owner.progressView.setVisibility(View.GONE);
                owner.showUpdateState();
            }
        }
    }
}
