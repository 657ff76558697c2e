/*
 * Pairs one fixed instance with an int kind and holds no logic of its own.
 */
package components;

/** Factory of a component that is one fixed instance. */
public final class ConstantFactory {
    public final int kind;
    public final Object value;

    public ConstantFactory(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }
}
