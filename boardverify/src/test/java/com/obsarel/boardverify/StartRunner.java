/*
 * Runs PolicyCheckRunner in-process the way am instrument would. A shadow of Instrumentation
 * prints each status and the final result in am's line format and keeps them in static
 * collections. boardAfterSetup must run first, since it installs a new board in the provider and
 * empties those collections. instrument then starts the runner and blocks on the queue until
 * finish adds its entry.
 */
package com.obsarel.boardverify;

import android.app.Instrumentation;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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

/**
 * README's start of the verify runner: does `am instrument -w`'s part for PolicyCheckRunner with the
 * -e pairs of -Dam.args, over the stand-in board app provider (Device ID from -Dboard.device_id).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartRunner.AmInstrument.class)
public class StartRunner {
    /** am instrument's part: Robolectric drops finishInstrumentation, so finish and sendStatus are printed and kept here. */
    @Implements(Instrumentation.class)
    public static class AmInstrument extends ShadowInstrumentation {
        /**
         * A blocking queue, so instrument can wait for finish even if the runner calls it from
         * another thread.
         */
        static final LinkedBlockingQueue<Object[]> finished = new LinkedBlockingQueue<>();
        static final List<Bundle> statuses = new ArrayList<>();

        static void print(String prefix, Bundle results) {
            // Keys are printed sorted, so the output order does not follow the Bundle's.
            for (String key : new TreeSet<>(results.keySet())) System.out.println(prefix + key + "=" + results.get(key));
        }

        @Implementation protected void sendStatus(int resultCode, Bundle results) {
            print("INSTRUMENTATION_STATUS: ", results);
            System.out.println("INSTRUMENTATION_STATUS_CODE: " + resultCode);
            statuses.add(results);
        }

        @Implementation protected void finish(int resultCode, Bundle results) {
            print("INSTRUMENTATION_RESULT: ", results);
            System.out.println("INSTRUMENTATION_CODE: " + resultCode);
            finished.add(new Object[]{resultCode, results});
        }
    }

    /** A board as the phone app's setup leaves it: the board app installed, its admin the Device Owner. */
    static BoardState boardAfterSetup() {
        BoardState board = new BoardState();
        board.packages.put(BoardState.BOARD_APP, 20);
        board.deviceOwner = BoardState.OUR_ADMIN;
        ManagementProvider.state = board;
        Robolectric.setupContentProvider(ManagementProvider.class, "com.example.tv_block.management");
        // Both collections are static and outlive a test, so they are emptied here.
        AmInstrument.finished.clear();
        AmInstrument.statuses.clear();
        return board;
    }

    /** Creates the runner, hands it the arguments and waits for its finish: {resultCode, results}, or null. */
    static Object[] instrument(Bundle arguments) throws InterruptedException {
        PolicyCheckRunner runner = new PolicyCheckRunner();
        // The runner is made with new rather than by the framework, so its application context is
        // set by reflection before onCreate.
        ReflectionHelpers.setField(Instrumentation.class, runner, "mAppContext", RuntimeEnvironment.getApplication());
        runner.onCreate(arguments);
        // Waits up to 10 seconds for finish; null means it never came.
        return AmInstrument.finished.poll(10, TimeUnit.SECONDS);
    }

    @Test public void start() throws Exception {
        BoardState board = boardAfterSetup();
        board.deviceId = System.getProperty("board.device_id", board.deviceId);
        Bundle arguments = new Bundle();
        // Only -e NAME VALUE triples are read, and i + 2 < length needs both words after -e. For
        // "-e operation inspect", i = 0 stores operation=inspect and leaves i at 2, which ends the
        // loop. An empty property gives one empty word and no arguments.
        String[] words = System.getProperty("am.args", "").trim().split("\\s+");
        for (int i = 0; i + 2 < words.length; i++) {
            if (words[i].equals("-e")) arguments.putString(words[++i], words[++i]);
        }
        if (instrument(arguments) == null) System.out.println("INSTRUMENTATION_ABORTED: runner did not finish");
    }
}
