/*
 * Holder whose two constructors each set one role's pair of fields and null the other pair, so
 * only one role is usable per instance.
 */
package app.setup;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import storage.ContextBoundFactory;

import values.InstanceProvider;

/**
 * Two roles: the key and certificate an ADB connection signs and shakes hands with (deviceId set
 * when it names a board's Device ID for the copy button), or the transport's backend registry
 * factory over the context.
 */
public final class AdbCredentials {
    public final PrivateKey privateKey;
    public final X509Certificate certificate;
    /**
     * The only mutable field. It is set after construction, as UiUpdateRunnable does on a keyless
     * instance to feed the Device ID copy button.
     */
    public String deviceId;
    public final InstanceProvider contextProvider;
    public final ContextBoundFactory creationContextFactory;

    public AdbCredentials(PrivateKey privateKey, X509Certificate certificate) {
        this.privateKey = privateKey;
        this.certificate = certificate;
        this.contextProvider = null;
        this.creationContextFactory = null;
    }

    public AdbCredentials(InstanceProvider contextProvider, ContextBoundFactory creationContextFactory) {
        this.privateKey = null;
        this.certificate = null;
        this.contextProvider = contextProvider;
        this.creationContextFactory = creationContextFactory;
    }
}
