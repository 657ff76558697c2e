package com.melleria.adb;

import android.content.Context;

import app.setup.AdbCredentials;

import clock.Clocks;

import eventtime.EventClockFactory;

import inject.ScopedProvider;
import inject.SingletonProviders;

import scheduling.ConfigFactory;
import scheduling.SchedulerFactory;

import storage.ContextBoundFactory;

import transport.ExecutorFactory;
import transport.RuntimeFactory;
import transport.TransportComponent;

import upload.UploaderFactory;

import uptime.UptimeClockFactory;

import values.InstanceProvider;

public final class ComponentBuilder {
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
        component.executorProvider = SingletonProviders.cache(ExecutorFactory.INSTANCE);
        InstanceProvider contextProvider = new InstanceProvider(17, context);
        component.contextProvider = contextProvider;
        ContextBoundFactory creationContextFactory = new ContextBoundFactory(contextProvider, 0);
        component.backendRegistryProvider = SingletonProviders.cache(new AdbCredentials(contextProvider, creationContextFactory));
        // storeContext and schedulerContext are the same contextProvider, not separate instances.
        InstanceProvider storeContext = component.contextProvider;
        component.schemaManagerProvider = new ContextBoundFactory(storeContext, 1);
        ScopedProvider packageNameProvider = SingletonProviders.cache(new ConfigFactory(storeContext));
        ContextBoundFactory schemaManager = component.schemaManagerProvider;
        ScopedProvider eventStoreProvider = SingletonProviders.cache(new RuntimeFactory(schemaManager, packageNameProvider));
        component.eventStoreProvider = eventStoreProvider;
        ConfigFactory configProvider = new ConfigFactory();
        InstanceProvider schedulerContext = component.contextProvider;
        SchedulerFactory workScheduler = new SchedulerFactory(schedulerContext, eventStoreProvider, configProvider);
        ScopedProvider executor = component.executorProvider;
        ScopedProvider backendRegistry = component.backendRegistryProvider;
        RuntimeFactory defaultScheduler = new RuntimeFactory(executor, backendRegistry, workScheduler, eventStoreProvider, eventStoreProvider);
        EventClockFactory eventClock = Clocks.EVENT_CLOCK;
        UptimeClockFactory uptimeClock = Clocks.UPTIME_CLOCK;
        UploaderFactory uploader = new UploaderFactory();
        uploader.contextProvider = schedulerContext;
        uploader.backendRegistryProvider = backendRegistry;
        uploader.eventStoreProvider = eventStoreProvider;
        uploader.workSchedulerProvider = workScheduler;
        uploader.executorProvider = executor;
        // One eventStoreProvider fills the event store, guard and metrics-store roles.
        uploader.guardProvider = eventStoreProvider;
        uploader.eventClock = eventClock;
        uploader.uptimeClock = uptimeClock;
        uploader.metricsStoreProvider = eventStoreProvider;
        SchedulerFactory workInitializer = new SchedulerFactory(executor, eventStoreProvider, workScheduler, eventStoreProvider);
        // Built last because it needs defaultScheduler, uploader and workInitializer, each created
        // above.
        component.runtimeProvider = SingletonProviders.cache(new RuntimeFactory(defaultScheduler, uploader, workInitializer));
        return component;
    }
}
