/*
 * Describes one needed interface with int codes for how many providers and how it is injected;
 * required() is the shorthand for the common case.
 */
package components;

/**
 * One interface a component needs. type: 0 optional, 1 required, 2 set of all providers;
 * injection: 0 direct, others through a provider.
 */
public final class Dependency {
    public final InterfaceKeys anInterface;
    public final int type;
    public final int injection;

    public Dependency(InterfaceKeys anInterface, int type, int injection) {
        this.anInterface = anInterface;
        this.type = type;
        this.injection = injection;
    }

    /**
     * Example: required(Foo.class) gives type 1 and injection 0 with a fresh InterfaceKeys, which
     * still equals every other key of Foo.
     */
    public static Dependency required(Class anInterface) {
        return new Dependency(InterfaceKeys.of(anInterface), 1, 0);
    }

    @Override public String toString() {
        return "Dependency{" + anInterface + ", type=" + type + ", injection=" + injection + "}";
    }
}
