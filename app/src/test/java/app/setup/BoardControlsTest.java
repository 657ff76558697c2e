/*
 * Tests the board actions of a connected session: the factory-reset permission toggles, the
 * guarded factory-reset dialog, and refusal once the board app's device ID changes. Before each
 * test a trusted board is started, the activity connects, and setup waits until the board object
 * exists. press then clicks a button by its label and returns the status panel's texts for the
 * checks.
 */
package app.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obsarel.boardsetup.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoardControlsTest {
    MainActivity activity;

    @Before public void setUpBoard() throws Exception {
        StandInBoard.start(true);
        activity = BoardSetupTest.connectAndSetUp();
        AdbBoardClientTest.waitIdle(activity);
        // Stops setup early if connecting produced no board, so the tests never run against a
        // missing session.
        assertTrue(activity.board != null);
    }

    @After public void stopBoard() throws Exception {
        StandInBoard.stop();
    }

    String press(String text) throws Exception {
        for (android.widget.Button button : activity.actionButtons) {
            // Clicks every button whose label matches exactly; a label with no matching button
            // clicks nothing, and the panel texts come back as they were.
            if (button.getText().toString().equals(text)) button.performClick();
        }
        AdbBoardClientTest.waitIdle(activity);
        return MainActivityTestTexts.of(activity.statusPanel);
    }

    @Test public void enableThenDisableChangesThePermission() throws Exception {
        assertTrue(press("Reset permission ON").contains("Factory-reset permission: ENABLED"));
        assertTrue(press("Reset permission OFF").contains("Factory-reset permission: DISABLED"));
    }

    @Test public void resetDialogNeedsBackupAndExactReset() throws Exception {
        press("Factory reset");
        AlertDialog dialog = BoardSetupTest.waitForDialog(null);
        CheckBox backup = find(dialog.getWindow().getDecorView(), CheckBox.class);
        EditText confirm = find(dialog.getWindow().getDecorView(), EditText.class);
        backup.setChecked(true);
        // Lowercase "reset" with backup checked must be rejected, leaving the dialog open.
        confirm.setText("reset");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        backup.setChecked(false);
        // The exact "RESET" without backup checked is rejected too, so both conditions are needed.
        confirm.setText("RESET");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        // Only with both conditions met does the dialog close and the request go out, and then the
        // session ends, which shows as session becoming null.
        backup.setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AdbBoardClientTest.waitIdle(activity);
        assertTrue(!dialog.isShowing());
        assertTrue(activity.statusText.getText().toString(), activity.statusText.getText().toString().startsWith("Factory reset request sent."));
        assertEquals(null, activity.session);
    }

    @Test public void actionAfterDeviceIdChangedFails() throws Exception {
        // Clearing that package's data through the open session must return exit code 0; the next
        // action then sees a changed device ID and is denied.
        assertEquals(0, activity.session.runShell("pm clear com.example.tv_block", 20).exitCode);
        press("Reset permission ON");
        String shown = activity.statusText.getText().toString();
        assertTrue(shown, shown.contains("Board app Device ID changed; action denied"));
    }

    /**
     * Depth-first, pre-order search of the view tree that returns the first view of type, the root
     * included, or null when there is none.
     */
    static <T> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
