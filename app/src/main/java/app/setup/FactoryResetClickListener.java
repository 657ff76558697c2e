/*
 * Positive-button handler for the factory reset dialog. It leaves the dialog open with an error on
 * the text field until both confirmations are given. It then dismisses the dialog, marks the
 * activity busy and submits a mode 1 BoardCommandTask to connectExecutor, keeping the Future in
 * pendingTask.
 */
package app.setup;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import app.ui.localized.LocalizedCheckBox;
import app.ui.localized.LocalizedEditText;

import com.obsarel.boardsetup.MainActivity;

/** Sends the factory reset request once the backup box is ticked and RESET is typed. */
public final class FactoryResetClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final CheckBox backupBox;
    public final EditText confirmInput;
    public final AlertDialog dialog;

    public FactoryResetClickListener(AlertDialog dialog, MainActivity activity,
                              LocalizedCheckBox backupBox, LocalizedEditText confirmInput) {
        this.activity = activity;
        this.backupBox = backupBox;
        this.confirmInput = confirmInput;
        this.dialog = dialog;
    }

    @Override public void onClick(View ignored) {
        // The text must equal "RESET" exactly and is not trimmed, so "reset" or "RESET " fails.
        if (!backupBox.isChecked() || !"RESET".equals(confirmInput.getText().toString())) {
            confirmInput.setError("Backup tick aur RESET required");
            return;
        }
        dialog.dismiss(); DeviceSetupInfo info = activity.board; AdbBoardClient session = activity.session; String pin = activity.deviceInfo.address;
        // Pre-incrementing attemptId gives this request a fresh id. The device address taken above
        // is passed to the task in its deviceId slot.
        int id = ++activity.attemptId; activity.lastStatus = "Factory reset request";
        activity.setBusy("Verified board ko reset request bheji ja rahi hai", true);
        activity.pendingTask = activity.connectExecutor.submit(new BoardCommandTask(activity, session, info, pin, id));
    }
}
