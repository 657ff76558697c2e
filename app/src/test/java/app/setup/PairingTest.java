/*
 * Checks TLS pairing against a board that does not trust the phone and is given pairing port 37000
 * and code 482913.
 */
package app.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import adb.AdbException;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    @After public void stopBoard() throws Exception {
        StandInBoard.stop();
    }

    @Test public void rightCodePairsWrongCodeDoesNot() throws Exception {
        AdbIdentity identity = StandInBoard.start(false, "--pairing-port", "37000", "--pairing-code", "482913");
        // A wrong code fails with IOException and leaves the phone untrusted, so connecting still
        // throws AdbException.
        assertThrows(IOException.class, () -> new AdbBoardClient().runTlsPairing(identity, StandInBoard.HOST, 37000, "111111"));
        assertThrows(AdbException.class, () -> new AdbBoardClient().connect(identity, StandInBoard.HOST, StandInBoard.PORT));

        // After pairing with the right code, a fresh client connects and can run commands.
        new AdbBoardClient().runTlsPairing(identity, StandInBoard.HOST, 37000, "482913");
        AdbBoardClient client = new AdbBoardClient();
        client.connect(identity, StandInBoard.HOST, StandInBoard.PORT);
        assertEquals("no owners", client.runShell("dpm list-owners", 20).output);
        client.cancelAndClose();
    }
}
