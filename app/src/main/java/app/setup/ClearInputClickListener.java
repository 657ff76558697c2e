/*
 * Dialog button handler: it empties the pairing code field, makes the pairing panel visible and
 * gives it focus so a new code can be typed.
 */
package app.setup;

import android.content.DialogInterface;
import android.view.View;

import com.obsarel.boardsetup.MainActivity;

/** Clears the pairing code and shows the pairing panel again. */
public final class ClearInputClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ClearInputClickListener(MainActivity activity) { this.activity = activity; }

    @Override public void onClick(DialogInterface dialog, int which) {
        activity.pairingCodeField.setText(""); activity.pairingPanel.setVisibility(View.VISIBLE);
        activity.pairingPanel.requestFocus();
    }
}
