/*
 * Holds one component's description in final fields: its name, the interfaces it provides, what it
 * depends on, int codes for type and instantiation, an untyped factory and its published events.
 * ComponentNode wraps it for the graph.
 */
package components;

import java.util.Set;

/**
 * What a component provides and needs. type 0 files it as the one provider of each interface;
 * any other type lets several components provide the same interface.
 */
public final class ComponentDefinition {
    public final String name;
    public final Set<InterfaceKeys> providedInterfaces;
    public final Set<Dependency> dependencies;
    public final int type;
    public final int instantiation;
    public final Object factory;
    /**
     * A raw Set, so the element type of published events is not checked.
     */
    public final Set publishedEvents;

    public ComponentDefinition(String name, Set<InterfaceKeys> providedInterfaces, Set<Dependency> dependencies, int type,
                               int instantiation, Object factory, Set publishedEvents) {
        this.name = name;
        this.providedInterfaces = providedInterfaces;
        this.dependencies = dependencies;
        this.type = type;
        this.instantiation = instantiation;
        this.factory = factory;
        this.publishedEvents = publishedEvents;
    }

    // Shown in the dependency cycle message, one entry per component.
    @Override public String toString() {
        // The name is left out, so entries are told apart by their interfaces and dependencies,
        // e.g. "Component<[a.Foo]>{type=0, deps=[]}".
        return "Component<" + providedInterfaces + ">{type=" + type + ", deps=" + dependencies + "}";
    }
}
