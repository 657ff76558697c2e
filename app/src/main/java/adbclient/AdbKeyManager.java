/*
 * Supplies one fixed client identity to TLS: every alias query gets the same alias, and the key
 * and certificate come from the AdbCredentials passed in. No server identity is ever offered. Each
 * handshake that asks for a client certificate gets this one key and certificate, whatever key
 * types or issuers the peer names.
 */
package adbclient;

import app.setup.AdbCredentials;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/** Offers the phone's ADB key and certificate as the TLS client identity, whatever is asked. */
public final class AdbKeyManager extends X509ExtendedKeyManager {
    private static final String ALIAS = "adb";
    public final AdbCredentials credentials;

    public AdbKeyManager(AdbCredentials credentials) {
        this.credentials = credentials;
    }

    /**
     * Every alias query returns the same alias whatever key types, issuers or connection are
     * passed, so the TLS stack always picks the one credential pair.
     */
    @Override public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        return ALIAS;
    }

    @Override public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
        return ALIAS;
    }

    @Override public String[] getClientAliases(String keyType, Principal[] issuers) {
        return new String[]{ALIAS};
    }

    /**
     * The alias is not consulted; the chain holds only the single certificate, with no issuer
     * certificates behind it.
     */
    @Override public X509Certificate[] getCertificateChain(String alias) {
        return new X509Certificate[]{credentials.certificate};
    }

    @Override public PrivateKey getPrivateKey(String alias) {
        return credentials.privateKey;
    }

    // The phone is only ever a TLS client.
    @Override public String[] getServerAliases(String keyType, Principal[] issuers) {
        return null;
    }

    /**
     * Returning null from both server-side methods means no server identity is ever offered.
     */
    @Override public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }
}
