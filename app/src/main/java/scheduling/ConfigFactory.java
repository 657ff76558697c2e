/*
 * Holds an optional context provider. The no-argument constructor delegates with null, so
 * contextProvider is then null.
 */
package scheduling;

import values.InstanceProvider;

/** Factory of the package name (from the context) or, without one, of the scheduler config. */
public final class ConfigFactory {
    public final InstanceProvider contextProvider;

    public ConfigFactory(InstanceProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    public ConfigFactory() {
        this(null);
    }
}
