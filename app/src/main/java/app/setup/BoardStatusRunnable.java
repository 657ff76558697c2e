/*
 * Runnable that updates MainActivity's status line; for kind 1 it also drops the session.
 */
package app.setup;

import com.obsarel.boardsetup.MainActivity;

/**
 * UI-thread step. Kind 1 shows the factory reset outcome and ends busy: its session is closed, so
 * the board must be connected again. Kinds 2 to 4 show progress of setup, board commands and
 * connecting.
 */
public final class BoardStatusRunnable implements Runnable {
    public final MainActivity activity;
    public final String text;
    public final int kind;

    public BoardStatusRunnable(MainActivity activity, String text, int kind) {
        this.activity = activity;
        this.text = text;
        this.kind = kind;
    }

    @Override public void run() {
        if (kind == 1) {
            // Clearing session and board makes boardCommand and showResetDialog refuse until a new
            // connect and setup.
            activity.session = null;
            activity.board = null;
            activity.statusPanel.removeAllViews();
            activity.setBusy(text, false);
            return;
        }
        // Every kind other than 1 only records and shows the text and leaves the busy state as it
        // was.
        activity.lastStatus = text;
        activity.statusText.setText(text);
    }
}
