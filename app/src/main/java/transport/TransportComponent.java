/*
 * Holds the transport providers as public mutable fields that start null and are assigned from
 * outside; nothing here checks or orders them.
 */
package transport;

import inject.ScopedProvider;

import storage.ContextBoundFactory;

import values.InstanceProvider;

/** The transport runtime's providers, wired by ComponentBuilder. */
public final class TransportComponent {
    public ScopedProvider executorProvider;
    public InstanceProvider contextProvider;
    public ScopedProvider backendRegistryProvider;
    public ContextBoundFactory schemaManagerProvider;
    public ScopedProvider eventStoreProvider;
    public ScopedProvider runtimeProvider;
}
