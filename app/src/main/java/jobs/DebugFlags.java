/*
 * Read once when the class loads, so setting tasks.debug afterwards has no effect.
 */
package jobs;

/** Stack trace recovery is a debugging aid, off unless the tasks.debug property is set. */
public final class DebugFlags {
    public static final boolean RECOVER_STACK_TRACES = Boolean.getBoolean("tasks.debug");
}
