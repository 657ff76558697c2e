/*
 * Records the first completion in state and sets completed; later completions leave it alone.
 * finishWithFailure takes the same path for a FailedCompletion.
 */
package scopes;

import jobs.FailedCompletion;

import tasks.TaskContinuation;

/** A task that completes once with a result or a failure; its first completion stays. */
public class ScopedTask {
    public TaskContinuation continuation;
    public Object state;
    public boolean completed;

    public void finishWithFailure(FailedCompletion failure) {
        tryCompleteWith(failure);
    }

    /** Returns the final state, which is the earlier one when the task had completed already. */
    public Object tryCompleteWith(Object result) {
        // Example: tryCompleteWith("a") and then tryCompleteWith("b") both return "a".
        if (!completed) {
            state = result;
            completed = true;
        }
        return state;
    }

    /** Called once the result is in without a dispatch; a scope that resumes someone overrides it. */
    public void onUndispatchedCompletion() {
    }
}
