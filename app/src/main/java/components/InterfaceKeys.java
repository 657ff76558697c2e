/*
 * Wraps a Class so it can serve as a map or set key. Equality and hash come from the class alone,
 * so of() may make a fresh key every time without breaking lookups.
 */
package components;

/** Names one interface a component provides or needs; two keys of the same class are equal. */
public final class InterfaceKeys {
    public final Class type;

    public InterfaceKeys(Class type) {
        this.type = type;
    }

    public static InterfaceKeys of(Class type) {
        return new InterfaceKeys(type);
    }

    @Override public boolean equals(Object other) {
        // type must not be null, since both equals and hashCode dereference it.
        return other instanceof InterfaceKeys && type.equals(((InterfaceKeys) other).type);
    }

    @Override public int hashCode() {
        return type.hashCode();
    }

    // The graph check's messages name the interface by its class.
    @Override public String toString() {
        return type.getName();
    }
}
