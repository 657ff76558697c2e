/*
 * Builds a TransportComponent from a single application context. The context goes into one
 * InstanceProvider, which every context-dependent factory shares. Later factories take earlier
 * providers as constructor inputs, so the order of construction follows their dependencies and
 * ends with runtimeProvider. The context field must be set before buildComponent is called;
 * ComponentHolder.getInstance sets it.
 */
package com.melleria.adb;

import android.content.Context;

import app.setup.AdbCredentials;

import clock.Clocks;

import inject.ScopedProvider;
import inject.SingletonProviders;

import scheduling.ConfigFactory;
import scheduling.SchedulerFactory;

import storage.ContextBoundFactory;

import transport.ExecutorFactory;
import transport.RuntimeFactory;
import transport.TransportComponent;

import upload.UploaderFactory;

import values.InstanceProvider;

public final class ComponentBuilder {
    /**
     * If this is null, buildComponent throws IllegalStateException; ComponentHolder fills it with
     * the application context when one exists, otherwise with the context it is given.
     */
    public Context context;

    // Wires the providers of the transport runtime around the application context.
    public TransportComponent buildComponent() {
        // Read once into a local so the check and every provider below use the same context.
        // Building fails before anything is wired when it is unset.
        Context context = this.context;
        if (context == null) {
            throw new IllegalStateException(Context.class.getCanonicalName() + " must be set");
        }
        TransportComponent component = new TransportComponent();
        // This one executorProvider is passed on to defaultScheduler, uploader and workInitializer
        // further down.
        component.executorProvider = SingletonProviders.cache(ExecutorFactory.INSTANCE);
        InstanceProvider contextProvider = new InstanceProvider(17, context);
        component.contextProvider = contextProvider;
        ContextBoundFactory creationContextFactory = new ContextBoundFactory(contextProvider, 0);
        // The backend registry and creationContextFactory both read the same contextProvider, so
        // both see the context checked above.
        component.backendRegistryProvider = SingletonProviders.cache(new AdbCredentials(contextProvider, creationContextFactory));
        component.schemaManagerProvider = new ContextBoundFactory(contextProvider, 1);
        // packageNameProvider is used only as an input to the event store provider on the next
        // line.
        ScopedProvider packageNameProvider = SingletonProviders.cache(new ConfigFactory(contextProvider));
        ScopedProvider eventStoreProvider = SingletonProviders.cache(new RuntimeFactory(component.schemaManagerProvider, packageNameProvider));
        component.eventStoreProvider = eventStoreProvider;
        // configProvider is created with no arguments, is not wrapped in a singleton provider, and
        // only workScheduler uses it.
        ConfigFactory configProvider = new ConfigFactory();
        SchedulerFactory workScheduler = new SchedulerFactory(contextProvider, eventStoreProvider, configProvider);
        // The event store provider fills both of the last two constructor slots.
        RuntimeFactory defaultScheduler = new RuntimeFactory(component.executorProvider, component.backendRegistryProvider, workScheduler, eventStoreProvider, eventStoreProvider);
        UploaderFactory uploader = new UploaderFactory();
        uploader.contextProvider = contextProvider;
        uploader.backendRegistryProvider = component.backendRegistryProvider;
        uploader.eventStoreProvider = eventStoreProvider;
        uploader.workSchedulerProvider = workScheduler;
        uploader.executorProvider = component.executorProvider;
        // One eventStoreProvider fills the event store, guard and metrics-store roles.
        uploader.guardProvider = eventStoreProvider;
        uploader.eventClock = Clocks.EVENT_CLOCK;
        uploader.uptimeClock = Clocks.UPTIME_CLOCK;
        uploader.metricsStoreProvider = eventStoreProvider;
        SchedulerFactory workInitializer = new SchedulerFactory(component.executorProvider, eventStoreProvider, workScheduler, eventStoreProvider);
        // Built last because it needs defaultScheduler, uploader and workInitializer, each created
        // above.
        component.runtimeProvider = SingletonProviders.cache(new RuntimeFactory(defaultScheduler, uploader, workInitializer));
        return component;
    }
}
