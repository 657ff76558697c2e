/*
 * Click handler for the update screen. Action 0 starts a download thread unless board setup is
 * running. Any other action closes the activity.
 */
package app.setup;

import android.view.View;

import app.shared.SetupRunningState;

import com.obsarel.boardsetup.SetupUpdateActivity;

public final class SetupUpdateClickListener implements View.OnClickListener {
    public final int actionId;
    public final SetupUpdateActivity activity;

    public SetupUpdateClickListener(SetupUpdateActivity activity, int actionId) {
        this.actionId = actionId; this.activity = activity; }

    @Override public void onClick(View view) {
        switch (actionId) {
            case 0:
                if (SetupRunningState.running) {
                    activity.statusText.setText("Board setup chal raha hai. Uske poora hone ke baad mobile update karein.");
                    return;
                }
                // The button is disabled before the thread starts so repeated taps cannot queue
                // more downloads. UpdateTask also refuses to run a download in parallel.
                activity.updateButton.setEnabled(false);
                activity.progressView.setVisibility(View.VISIBLE);
                activity.statusText.setText("Update download aur verify ho raha hai…");
                new Thread(new UpdateTask(activity, 1), "setup-update-download").start();
                return;
            default: activity.finish();
        }
    }
}
