/*
 * An immutable name and version pair, kept exactly as given, with no checks.
 */
package library;

/** A library's name and version, provided as a component. */
public final class ComponentImpl {
    public final String name;
    public final String version;

    public ComponentImpl(String name, String version) {
        this.name = name;
        this.version = version;
    }
}
