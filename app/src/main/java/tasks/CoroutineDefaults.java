/*
 * The empty context, shared as the EMPTY singleton: folding returns initial untouched, and
 * removing any key returns the same instance, which callers compare by identity.
 */
package tasks;

import functions.BiBlock;

/** The empty context. */
public final class CoroutineDefaults implements TaskContext {
    public static final CoroutineDefaults EMPTY = new CoroutineDefaults();

    @Override public Object fold(Object initial, BiBlock operation) {
        return initial;
    }

    @Override public TaskContext minusKey(TaskContextKey key) {
        return this;
    }

    @Override public String toString() {
        return "EmptyContext";
    }
}
