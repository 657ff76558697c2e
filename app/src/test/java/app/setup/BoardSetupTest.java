/*
 * Drives the full setup flow through MainActivity against the board script, and checks how the
 * setup status readback is parsed. connectAndSetUp only starts connecting, so callers must wait
 * with waitIdle or waitForDialog. waitForDialog skips the dialog already handled, so a second
 * dialog in the same flow can be found.
 */
package app.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obsarel.boardsetup.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BoardSetupTest {
    @After public void stopBoard() throws Exception {
        StandInBoard.stop();
    }

    static MainActivity connectAndSetUp() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdbBoardClientTest.connect(activity, StandInBoard.HOST, String.valueOf(StandInBoard.PORT));
        return activity;
    }

    static AlertDialog waitForDialog(AlertDialog previous) throws Exception {
        // Polls up to 300 times with 100 ms sleeps, about 30 seconds, idling the main looper first
        // so queued dialogs get shown. A dialog counts only if it is showing and is not previous,
        // so passing the last dialog waits for the next one.
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != previous && dialog.isShowing()) return dialog;
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog");
    }

    @Test public void setsUpBoardThroughProfileApproval() throws Exception {
        StandInBoard.start(true, "--users", "0:Owner,10:Kid");
        MainActivity activity = connectAndSetUp();
        AlertDialog approval = waitForDialog(null);
        // With users 0 (Owner) and 10 (Kid), the first entry of the approval list must read "Kid
        // (user 10)".
        assertEquals("Kid (user 10)", approval.getListView().getAdapter().getItem(0).toString());
        // Selects that entry and approves; a second, distinct confirmation dialog follows and is
        // accepted.
        approval.getListView().performItemClick(null, 0, 0);
        approval.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog confirm = waitForDialog(approval);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AdbBoardClientTest.waitIdle(activity);
        String shown = MainActivityTestTexts.of(activity.statusPanel);
        assertTrue(shown, shown.contains("Device ID") && shown.contains("Factory-reset permission: DISABLED"));
        // The device ID shown must be 16 lowercase hex digits, and after setup the approved user
        // no longer appears in the board's user list.
        assertTrue(activity.deviceInfo.address.matches("[0-9a-f]{16}"));
        assertTrue(shown.contains(activity.deviceInfo.address));
        assertTrue(!activity.session.runShell("pm list users", 20).output.contains("Kid"));
    }

    @Test public void boardOwnedByAnotherAppIsRefused() throws Exception {
        StandInBoard.start(true, "--owner", "com.other.mdm/.Admin");
        MainActivity activity = connectAndSetUp();
        AdbBoardClientTest.waitIdle(activity);
        // A board whose device owner is another app must stop setup with exactly this status.
        assertEquals("Identity/policy safety check stopped: Another Device Owner app is on the board; setup stopped",
                activity.statusText.getText().toString());
    }

    @Test public void readbackRules() {
        String status = "{\"device_id\":\"0123456789abcdef\",\"version\":\"1.19\",\"effective_status\":\"PROTECTED\","
                + "\"owner\":true,\"uninstall_protected\":true,\"debugging_allowed\":true,\"factory_reset_allowed\":false,"
                + "\"token_saved\":false,\"server_verified\":false,\"command_applied\":false,\"wifi_permission\":true}";
        // A well-formed readback has one result marker line, one setup_status line holding the
        // JSON, and the instrumentation code line.
        String good = "INSTRUMENTATION_RESULT: result=OBSAREL_SETUP_READBACK\nINSTRUMENTATION_RESULT: setup_status=" + status
                + "\nINSTRUMENTATION_CODE: -1";
        // An error line placed before otherwise good output is refused.
        assertThrows(IllegalArgumentException.class,
                () -> new SetupStatusReadback("INSTRUMENTATION_RESULT: error=SecurityException: no\n" + good));
        // Two setup_status lines are refused as ambiguous rather than settled by picking one.
        assertEquals("Ambiguous board status", assertThrows(IllegalArgumentException.class,
                () -> new SetupStatusReadback(good + "\nINSTRUMENTATION_RESULT: setup_status=" + status)).getMessage());
        // Changing the last ID character to the non-hex 'g' gives a SecurityException, not an
        // argument error.
        assertEquals("App Device ID invalid", assertThrows(SecurityException.class,
                () -> new SetupStatusReadback(good.replace("0123456789abcdef", "0123456789abcdeg"))).getMessage());
    }
}
