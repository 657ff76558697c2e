/*
 * Wraps a ComponentDefinition as a graph node. Both edge sets start empty and are filled by
 * whoever builds the graph.
 */
package components;

import java.util.HashSet;
import java.util.Set;

/** A component in the dependency graph with its edges both ways. */
public final class ComponentNode {
    public final ComponentDefinition component;
    /**
     * ComponentNode keeps Object identity for equals, so two nodes of the same component stay
     * distinct in these sets.
     */
    public final Set<ComponentNode> dependencies = new HashSet<>();
    public final Set<ComponentNode> dependents = new HashSet<>();

    public ComponentNode(ComponentDefinition component) {
        this.component = component;
    }
}
