/*
 * Dialog button listener that hands its selected keys to MainActivity.continueSetup.
 */
package app.setup;

import android.content.DialogInterface;

import com.obsarel.boardsetup.MainActivity;

import java.util.HashSet;

/** Kind 1: the approved profiles are deleted and the setup goes on. */
public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final HashSet<String> selectedKeys;
    public final int kind;

    public DialogActionListener(MainActivity activity, HashSet<String> selectedKeys, int kind) {
        this.activity = activity;
        this.selectedKeys = selectedKeys;
        this.kind = kind;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        // Neither which nor kind is read, so any button wired to this listener continues the setup
        // with the same key set.
        activity.continueSetup(selectedKeys);
    }
}
