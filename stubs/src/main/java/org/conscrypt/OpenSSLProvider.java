package org.conscrypt;

import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;

/**
 * Stand-in for Conscrypt's provider, which has no Arm library here: the same class name, handing
 * TLS 1.3 on to BouncyCastle's pure-Java JSSE provider.
 */
public final class OpenSSLProvider extends BouncyCastleJsseProvider {
    /** Read by AdbSupport.createTlsContext only to load this class. */
    public static int b = 1;

    public OpenSSLProvider() {
        super();
    }
}
