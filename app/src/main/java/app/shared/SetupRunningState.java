/*
 * Static holder for a process-wide running flag plus two small helpers. MainActivity sets running
 * before it connects, and setBusy clears it when busy ends.
 */
package app.shared;

import java.util.concurrent.CompletableFuture;

/** Whether a board setup is running now, and small checks the helpers share. */
public final class SetupRunningState {
    /** Set while a setup runs, so the mobile update waits for it. */
    public static volatile boolean running;

    /**
     * Returns its argument, so the check can sit inside an expression.
     */
    public static Object checkNotNull(Object value, String message) {
        if (value == null) throw new NullPointerException(message);
        return value;
    }

    /** A task that has already completed with value. */
    public static CompletableFuture forResult(Object value) {
        return CompletableFuture.completedFuture(value);
    }
}
