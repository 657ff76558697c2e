/*
 * A single shared sentinel object, recognised by identity because it holds no state.
 */
package suspension;

/** Returned by a block that suspended instead of producing its result. */
public final class SuspendMarker {
    public static final Object COROUTINE_SUSPENDED = new Object();
}
