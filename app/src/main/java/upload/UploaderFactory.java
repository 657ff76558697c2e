/*
 * Collects the uploader's dependencies as public mutable fields, each null until assigned. They
 * are scoped providers, an instance provider, a scheduler factory and two clock factories, and
 * nothing checks them or sets an order.
 */
package upload;

import eventtime.EventClockFactory;

import inject.ScopedProvider;

import scheduling.SchedulerFactory;

import uptime.UptimeClockFactory;

import values.InstanceProvider;

/** Factory of the uploader and the providers it needs. */
public final class UploaderFactory {
    public InstanceProvider contextProvider;
    public ScopedProvider backendRegistryProvider;
    public ScopedProvider eventStoreProvider;
    public SchedulerFactory workSchedulerProvider;
    public ScopedProvider executorProvider;
    public ScopedProvider guardProvider;
    public EventClockFactory eventClock;
    public UptimeClockFactory uptimeClock;
    public ScopedProvider metricsStoreProvider;
}
