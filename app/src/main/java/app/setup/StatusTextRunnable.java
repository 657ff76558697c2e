/*
 * Runnable that empties and hides MainActivity's status panel.
 */
package app.setup;

import android.view.View;

import com.obsarel.boardsetup.MainActivity;

/** UI-thread step: kind 3 takes down a readback that a failed board command left stale. */
public final class StatusTextRunnable implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public StatusTextRunnable(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    /**
     * kind is stored but never read, so every run clears the panel the same way.
     */
    @Override public void run() {
        activity.statusPanel.removeAllViews();
        activity.statusPanel.setVisibility(View.GONE);
    }
}
