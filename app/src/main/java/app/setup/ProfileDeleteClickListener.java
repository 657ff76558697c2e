/*
 * Positive-button handler for the profile removal dialog. It reads checked, profiles and names by
 * shared index. If every box is ticked, it puts each profile's key into the shared selected set.
 * It then replaces the dialog with a second confirmation that lists the names. That dialog's
 * delete button hands the set to a DialogActionListener with action 1.
 */
package app.setup;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import app.ui.localized.LocalizedAlertDialogBuilder;
import app.ui.localized.UiLocalizer;

import com.obsarel.boardsetup.MainActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Requires every extra profile to be approved before confirming their deletion. */
public final class ProfileDeleteClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final List<UserProfile> profiles;
    public final Set<String> selected;
    public final String[] names;
    public final boolean[] checked;

    public ProfileDeleteClickListener(AlertDialog dialog, MainActivity activity,
                               ArrayList<UserProfile> profiles, HashSet<String> selected,
                               String[] names, boolean[] checked) {
        this.activity = activity;
        this.checked = checked;
        this.selected = selected;
        this.profiles = profiles;
        this.dialog = dialog;
        this.names = names;
    }

    @Override public void onClick(View ignored) {
        // Keys are added while walking. On an early return, the keys of profiles before the first
        // unticked one are already in selected. checked must not be longer than profiles.
        for (int i = 0; i < checked.length; i++) {
            if (!checked[i]) {
                Toast.makeText(activity, UiLocalizer.translate(activity, "Sab extra profiles ka removal approve karna hoga, ya Cancel kijiye"), Toast.LENGTH_LONG).show();
                return;
            }
            selected.add(profiles.get(i).getKey());
        }
        dialog.dismiss();
        LocalizedAlertDialogBuilder builder = new LocalizedAlertDialogBuilder(activity);
        builder.setLocalizedTitle("Profile data permanently delete hoga");
        builder.setLocalizedMessage(String.join("\n", names) + "\n\nSirf tab continue karein jab in profiles ka data hatana theek ho.");
        builder.setLocalizedNegativeButton("Cancel", null);
        // The cast needs selected to be a HashSet, which the constructor's parameter type ensures.
        builder.setLocalizedPositiveButton("Haan, delete & set up", new DialogActionListener(activity, (HashSet<String>) selected, 1));
        builder.show();
    }
}
