/*
 * Pairs a failure's cause with a handled flag; ScopedTask.finishWithFailure stores it as the
 * task's final state.
 */
package jobs;

/** The final state of a task that failed. */
public final class FailedCompletion {
    public final Throwable cause;
    public final boolean handled;

    public FailedCompletion(Throwable cause, boolean handled) {
        this.cause = cause;
        this.handled = handled;
    }
}
