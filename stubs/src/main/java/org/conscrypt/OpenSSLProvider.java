package org.conscrypt;

import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;

/**
 * Stand-in for Conscrypt's provider, which has no Arm library here: the same class name, handing
 * TLS 1.3 on to BouncyCastle's pure-Java JSSE provider.
 */
public final class OpenSSLProvider extends BouncyCastleJsseProvider {
    /**
     * Registers under BouncyCastle's provider name, BCJSSE, not Conscrypt's.
     */
    public OpenSSLProvider() {
        super();
    }
}
