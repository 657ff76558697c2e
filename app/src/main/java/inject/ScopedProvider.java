/*
 * Keeps the wrapped factory as delegate; SingletonProviders.cache creates these and never nests
 * one inside another.
 */
package inject;

/** Wraps a factory whose product is made once and shared. */
public final class ScopedProvider {
    public final Object delegate;

    public ScopedProvider(Object delegate) {
        this.delegate = delegate;
    }
}
