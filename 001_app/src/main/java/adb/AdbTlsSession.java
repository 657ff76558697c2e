package adb;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/** A pairing session with the board's pairing port, authenticated by the code the board shows. */
public final class AdbTlsSession {
    public final String host;
    public final int port;
    public final byte[] code;
    public final PrivateKey key;
    public final X509Certificate certificate;

    public AdbTlsSession(String host, int port, byte[] code, PrivateKey key, X509Certificate certificate) {
        this.host = host;
        this.port = port;
        this.code = code;
        this.key = key;
        this.certificate = certificate;
    }

    public void performPairing() throws IOException {
        throw new IOException("Pairing abhi is build mein available nahi hai");
    }

    public void close() {
    }
}
