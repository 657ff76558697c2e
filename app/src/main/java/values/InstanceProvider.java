/*
 * An immutable pair of an int kind and the fixed value it hands out.
 */
package values;

/** Provides one fixed instance. */
public final class InstanceProvider {
    public final int kind;
    public final Object value;

    public InstanceProvider(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }
}
