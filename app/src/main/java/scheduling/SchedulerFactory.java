/*
 * Keeps its inputs in one array whose length and order depend on the constructor: three entries
 * for the scheduler and four for the initializer. Code reading inputs must know which constructor
 * built the object.
 */
package scheduling;

import inject.ScopedProvider;

import values.InstanceProvider;

/** Factory of the work scheduler, or of the work initializer. */
public final class SchedulerFactory {
    public final Object[] inputs;

    public SchedulerFactory(InstanceProvider context, ScopedProvider eventStore, ConfigFactory config) {
        inputs = new Object[]{context, eventStore, config};
    }

    /**
     * The three-input scheduler factory sits at index 2, between the event store and the guard.
     */
    public SchedulerFactory(ScopedProvider executor, ScopedProvider eventStore, SchedulerFactory workScheduler,
                            ScopedProvider guard) {
        inputs = new Object[]{executor, eventStore, workScheduler, guard};
    }
}
