/*
 * Pairs an InstanceProvider with an int kind; both fields are final, set once by the constructor,
 * and carry no logic.
 */
package storage;

import values.InstanceProvider;

/** Factory bound to the application context: kind 0 the creation context, 1 the schema manager. */
public final class ContextBoundFactory {
    public final InstanceProvider contextProvider;
    public final int kind;

    public ContextBoundFactory(InstanceProvider contextProvider, int kind) {
        this.contextProvider = contextProvider;
        this.kind = kind;
    }
}
