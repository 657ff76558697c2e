/*
 * Records the inputs of one of three factories, and the chosen constructor decides which. Each
 * constructor stores its arguments in the order it received them.
 */
package transport;

import inject.ScopedProvider;

import scheduling.SchedulerFactory;

import storage.ContextBoundFactory;

import upload.UploaderFactory;

/** Factory of the event store, the default scheduler and the runtime, by the inputs each needs. */
public final class RuntimeFactory {
    /**
     * Length and order depend on the constructor: two entries for the schema-manager form, five
     * for the executor form and three for the scheduler form, so readers must index to match.
     */
    public final Object[] inputs;

    public RuntimeFactory(ContextBoundFactory schemaManager, ScopedProvider packageName) {
        inputs = new Object[]{schemaManager, packageName};
    }

    public RuntimeFactory(ScopedProvider executor, ScopedProvider backendRegistry, SchedulerFactory workScheduler,
                          ScopedProvider eventStore, ScopedProvider guard) {
        inputs = new Object[]{executor, backendRegistry, workScheduler, eventStore, guard};
    }

    public RuntimeFactory(RuntimeFactory scheduler, UploaderFactory uploader, SchedulerFactory workInitializer) {
        inputs = new Object[]{scheduler, uploader, workInitializer};
    }
}
