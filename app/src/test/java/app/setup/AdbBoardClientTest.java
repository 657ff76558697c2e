/*
 * Exercises the ADB client directly and through the activity against a board process run by
 * StandInBoard. It also checks the address and port validation that runs before any connection is
 * made. The static helpers connect and waitIdle are shared with the other test classes: connect
 * fills the fields and clicks the first action button, and waitIdle lets background work finish
 * before assertions read the UI.
 */
package app.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.widget.Button;
import android.widget.EditText;

import app.ui.localized.UiLocalizer;

import com.melleria.adb.AdbSupport;
import com.obsarel.boardsetup.MainActivity;

import java.io.IOException;
import java.util.Random;

import model.CommandResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdbBoardClientTest {
    /**
     * Runs after every test, even one that never started a board, so no board process outlives its
     * test.
     */
    @After public void stopBoard() throws Exception {
        StandInBoard.stop();
    }

    @Test public void connectRunsCommandsAndPushesApk() throws Exception {
        AdbIdentity identity = StandInBoard.start(true);
        AdbBoardClient client = new AdbBoardClient();
        client.connect(identity, StandInBoard.HOST, StandInBoard.PORT);
        CommandResult owners = client.runShell("dpm list-owners", 20);
        assertEquals("no owners", owners.output);
        assertEquals(0, owners.exitCode);
        // A failing shell command reports its exit status rather than throwing: removing user 99
        // here returns 1.
        assertEquals(1, client.runShell("pm remove-user 99", 20).exitCode);

        byte[] apk = new byte[70000];
        // The fixed seed gives the same 70000 bytes on every run, and stat then reads the pushed
        // size back from the board.
        new Random(1).nextBytes(apk);
        client.pushApk(apk, "/data/local/tmp/obsarel-setup-verify.apk");
        assertEquals("70000", client.runShell("stat -c %s /data/local/tmp/obsarel-setup-verify.apk", 20).output);

        client.cancelAndClose();
        // After cancelAndClose the same client must refuse further commands with IOException.
        assertThrows(IOException.class, () -> client.runShell("dpm list-owners", 20));
    }

    static void connect(MainActivity activity, String ip, String port) {
        activity.ipField.setText(ip);
        activity.portField.setText(port);
        // Assumes that the connect button is the first entry of actionButtons.
        Button connect = (Button) activity.actionButtons.get(0);
        connect.performClick();
    }

    static void waitIdle(MainActivity activity) throws Exception {
        // Polls up to 300 times at 100 ms, about 30 seconds, idling the main looper each time so
        // that results posted from background threads are delivered. On timeout it returns quietly
        // and leaves the failure to the caller's assertion.
        for (int i = 0; i < 300 && activity.loading; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test public void unknownPhoneIsAskedToPair() throws Exception {
        StandInBoard.start(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        connect(activity, StandInBoard.HOST, String.valueOf(StandInBoard.PORT));
        waitIdle(activity);
        // The board does not trust this phone, so the status must equal the localized text that
        // AdbSupport.describeError gives for an AdbException.
        assertEquals(UiLocalizer.translate(activity, AdbSupport.describeError(new adb.AdbException(""))), activity.statusText.getText().toString());
    }

    @Test public void publicAddressAndPortZeroAreRefused() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        connect(activity, "8.8.8.8", "5555");
        assertEquals("Connect only to the board's local network IP", activity.statusText.getText().toString());
        connect(activity, StandInBoard.HOST, "0");
        assertEquals("The port number must be from 1 to 65535", activity.statusText.getText().toString());
    }
}
