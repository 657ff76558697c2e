/*
 * A single element is itself a context: folding applies operation to it exactly once, and key
 * removal is handed to AdbSupport.minusKey.
 */
package tasks;

import com.melleria.adb.AdbSupport;

import functions.BiBlock;

/** A context of one element, filed under its key. */
public interface TaskContextElement extends TaskContext {
    TaskContextKey getKey();

    @Override default Object fold(Object initial, BiBlock operation) {
        return operation.invoke(initial, this);
    }

    @Override default TaskContext minusKey(TaskContextKey key) {
        return AdbSupport.minusKey(this, key);
    }
}
