package com.obsarel.boardverify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import standin.BoardState;
import standin.ManagementProvider;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PolicyCheckRunnerTest.AmInstrument.class)
public class PolicyCheckRunnerTest {
    /** am instrument's part: Robolectric drops finishInstrumentation, so finish and sendStatus are read here. */
    @Implements(Instrumentation.class)
    public static class AmInstrument extends ShadowInstrumentation {
        static final LinkedBlockingQueue<Object[]> finished = new LinkedBlockingQueue<>();
        static final List<String> events = new ArrayList<>();

        @Implementation protected void finish(int resultCode, Bundle results) {
            finished.add(new Object[]{resultCode, results});
        }

        @Implementation protected void sendStatus(int resultCode, Bundle results) {
            events.add("status " + results.getString("phase"));
        }
    }

    BoardState board;

    @Before public void boardOwnedBySetupApp() {
        board = new BoardState();
        board.packages.put(BoardState.BOARD_APP, 20);
        board.deviceOwner = BoardState.OUR_ADMIN;
        ManagementProvider.state = board;
        Robolectric.setupContentProvider(ManagementProvider.class, "com.example.tv_block.management");
        AmInstrument.finished.clear();
        AmInstrument.events.clear();
    }

    Object[] instrument(String... extras) throws Exception {
        Bundle arguments = new Bundle();
        for (int i = 0; i < extras.length; i += 2) arguments.putString(extras[i], extras[i + 1]);
        PolicyCheckRunner runner = new PolicyCheckRunner();
        ReflectionHelpers.setField(Instrumentation.class, runner, "mAppContext", RuntimeEnvironment.getApplication());
        runner.onCreate(arguments);
        Object[] result = AmInstrument.finished.poll(10, TimeUnit.SECONDS);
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

        board.phone = true;
        Object[] phone = instrument("operation", "inspect");
        assertEquals(0, phone[0]);
        assertEquals("SecurityException: Verified primary board Device Owner required; phone control denied", ((Bundle) phone[1]).getString("error"));
    }

    @Test public void factoryResetReportsItsPhaseFirst() throws Exception {
        String id = board.deviceId;
        Object[] result = instrument("operation", "factory_reset", "expected_device_id", id, "confirm", "ERASE_CONFIRMED_BOARD");
        assertEquals(-1, result[0]);
        assertEquals(List.of("status OBSAREL_FACTORY_RESET_REQUESTED"), AmInstrument.events);
        assertEquals(1, board.factoryResets);
        assertTrue(!id.equals(board.deviceId));
    }
}
