/*
 * Keys the dependency graph by interface and set flag, so one interface wanted singly and the same
 * interface wanted as a set are different keys.
 */
package components;

/** Graph key: an interface, and whether it takes many providers (set) or exactly one. */
public final class DependencyKey {
    public final InterfaceKeys anInterface;
    public final boolean set;

    public DependencyKey(InterfaceKeys anInterface, boolean set) {
        this.anInterface = anInterface;
        this.set = set;
    }

    @Override public boolean equals(Object other) {
        if (!(other instanceof DependencyKey)) return false;
        DependencyKey key = (DependencyKey) other;
        return anInterface.equals(key.anInterface) && set == key.set;
    }

    @Override public int hashCode() {
        // Example: for an interface hashing to h, set=false gives h*31 and set=true gives h*31+1,
        // consistent with equals.
        return anInterface.hashCode() * 31 + (set ? 1 : 0);
    }
}
