/*
 * Wraps a factory in a ScopedProvider once only, so calling cache again on its result returns that
 * same object.
 */
package inject;

/** Makes providers single-instance. */
public final class SingletonProviders {
    // An already scoped provider is not wrapped twice.
    public static ScopedProvider cache(Object factory) {
        if (factory instanceof ScopedProvider) return (ScopedProvider) factory;
        return new ScopedProvider(factory);
    }
}
