/*
 * An immutable linked context in which each node adds one newer element to an older context.
 * Removing a key rebuilds only the nodes above the removed element.
 */
package tasks;

import functions.BiBlock;

/** A context of several elements: left holds the older ones, element the newest. */
public final class CombinedContext implements TaskContext {
    public final TaskContext left;
    public final TaskContextElement element;

    public CombinedContext(TaskContext left, TaskContextElement element) {
        this.left = left;
        this.element = element;
    }

    @Override public Object fold(Object initial, BiBlock operation) {
        // Folds left first, so older elements reach operation before element: a chain of A then B
        // gives op(op(initial, A), B).
        return operation.invoke(left.fold(initial, operation), element);
    }

    @Override public TaskContext minusKey(TaskContextKey key) {
        if (element.getKey().equals(key)) return left;
        TaskContext rest = left.minusKey(key);
        // Returns this when left had no element under key, so callers can detect "nothing removed"
        // by identity.
        if (rest == left) return this;
        // An empty remainder collapses to the bare element rather than being wrapped around EMPTY.
        return rest == CoroutineDefaults.EMPTY ? element : new CombinedContext(rest, element);
    }

    @Override public String toString() {
        return left + ", " + element;
    }
}
