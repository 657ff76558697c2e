package tasks;

import functions.BiBlock;

/** An indexed set of context elements, one per key. */
public interface TaskContext {
    /** Folds the elements from left to right into initial. */
    Object fold(Object initial, BiBlock operation);

    /** This context without the element under key. */
    TaskContext minusKey(TaskContextKey key);
}
