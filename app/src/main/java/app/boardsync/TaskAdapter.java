/*
 * Plain holder pairing a kind number and a name with the ComponentRegistrar that builds the
 * component; it has no behaviour of its own.
 */
package app.boardsync;

import core.ComponentRegistrar;

/** Factory of a named component built through its registrar. */
public final class TaskAdapter {
    public final int kind;
    public final String name;
    public final ComponentRegistrar registrar;

    public TaskAdapter(int kind, String name, ComponentRegistrar registrar) {
        this.kind = kind;
        this.name = name;
        this.registrar = registrar;
    }
}
