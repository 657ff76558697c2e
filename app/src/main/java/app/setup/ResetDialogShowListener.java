/*
 * Installs the reset confirmation handler once the dialog is shown. It passes the same dialog,
 * activity, check box and text field on to FactoryResetClickListener.
 */
package app.setup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import app.ui.localized.LocalizedCheckBox;
import app.ui.localized.LocalizedEditText;

import com.obsarel.boardsetup.MainActivity;

/** Attaches the factory reset confirmation check to the dialog's positive button. */
public final class ResetDialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final CheckBox backupCheckBox;
    public final EditText confirmInput;

    public ResetDialogShowListener(AlertDialog dialog, MainActivity activity,
                            LocalizedCheckBox backupCheckBox, LocalizedEditText confirmInput) {
        this.activity = activity;
        this.dialog = dialog;
        this.backupCheckBox = backupCheckBox;
        this.confirmInput = confirmInput;
    }

    @Override public void onShow(DialogInterface ignored) {
        // getButton returns null until the dialog is shown, so the listener is attached here.
        // Setting the button's own click listener stops the automatic dismiss, which lets
        // FactoryResetClickListener decide when the dialog closes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new FactoryResetClickListener(dialog, activity,
                (LocalizedCheckBox) backupCheckBox, (LocalizedEditText) confirmInput));
    }
}
