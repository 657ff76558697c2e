/*
 * Runs PolicyCheckRunner through StartRunner against the board state that setup leaves, and reads
 * the result code and Bundle it finishes with. Codes follow Android's: -1 (RESULT_OK) for success
 * and 0 (RESULT_CANCELED) for a refusal, which carries its reason under error.
 */
package com.obsarel.boardverify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.BoardState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartRunner.AmInstrument.class)
public class PolicyCheckRunnerTest {
    BoardState board;

    /**
     * A fresh board before each test, which also empties the statuses and results kept by the
     * shadow.
     */
    @Before public void boardOwnedBySetupApp() {
        board = StartRunner.boardAfterSetup();
    }

    /**
     * extras alternate names and values; an odd count throws on the missing value.
     */
    Object[] instrument(String... extras) throws Exception {
        Bundle arguments = new Bundle();
        for (int i = 0; i < extras.length; i += 2) arguments.putString(extras[i], extras[i + 1]);
        Object[] result = StartRunner.instrument(arguments);
        assertTrue("runner did not finish", result != null);
        return result;
    }

    @Test public void inspectReturnsTheStatus() throws Exception {
        Object[] result = instrument("operation", "inspect");
        assertEquals(-1, result[0]);
        assertEquals(board.deviceId, new JSONObject(((Bundle) result[1]).getString("setup_status")).getString("device_id"));
    }

    @Test public void refusalsComeBackCanceled() throws Exception {
        Object[] wrongId = instrument("operation", "reset_permission", "action", "enable", "expected_device_id", "0123456789abcdef");
        assertEquals(0, wrongId[0]);
        assertEquals("SecurityException: Board app Device ID changed; action denied", ((Bundle) wrongId[1]).getString("error"));

        Object[] noConfirm = instrument("operation", "factory_reset", "expected_device_id", board.deviceId);
        assertEquals(0, noConfirm[0]);
        assertEquals("SecurityException: Explicit confirmed-board erase authorization required", ((Bundle) noConfirm[1]).getString("error"));

        // This is set after the two refusals above, so only this call sees a phone. inspect is
        // refused here even though it needs no Device ID.
        board.phone = true;
        Object[] phone = instrument("operation", "inspect");
        assertEquals(0, phone[0]);
        assertEquals("SecurityException: Verified primary board Device Owner required; phone control denied", ((Bundle) phone[1]).getString("error"));
    }

    @Test public void factoryResetReportsItsPhaseFirst() throws Exception {
        String id = board.deviceId;
        // Exactly one status comes before the finish, naming the reset phase. The board's reset
        // count and new Device ID show the call went through.
        Object[] result = instrument("operation", "factory_reset", "expected_device_id", id, "confirm", "ERASE_CONFIRMED_BOARD");
        assertEquals(-1, result[0]);
        assertEquals(1, StartRunner.AmInstrument.statuses.size());
        assertEquals("OBSAREL_FACTORY_RESET_REQUESTED", StartRunner.AmInstrument.statuses.get(0).getString("phase"));
        assertEquals(1, board.factoryResets);
        assertTrue(!id.equals(board.deviceId));
    }
}
