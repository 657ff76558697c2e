/*
 * WAITING_CHILDREN is compared by identity, so only this object counts as the marker. unwrapState
 * returns any other state unchanged, null included, and throws for the marker.
 */
package jobs;

/** Task states: the marker for a task still waiting for its children, and the plain result. */
public final class JobStates {
    public static final Object WAITING_CHILDREN = new Object();

    /** A completed state is its own result; only the marker has none. */
    public static Object unwrapState(Object state) {
        if (state == WAITING_CHILDREN) throw new IllegalStateException("Task is still waiting for its children");
        return state;
    }
}
