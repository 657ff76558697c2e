/*
 * Runs the client side of ADB pairing on one fresh socket. performPairing connects, does the TLS
 * 1.3 handshake with Bouncy Castle, takes 64 bytes of exported keying material, and appends them
 * to the pairing code as the SPAKE2 password. The SPAKE2 shared key goes through HKDF-SHA256 to a
 * 16-byte AES-GCM key. Under that key one fixed-size PeerInfo block is sent and one is received,
 * each direction with its own nonce counter.
 */
package adb;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.CertificateEntry;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsClientProtocol;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCrypto;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCryptoProvider;

/**
 * A pairing session with the board's pairing port: TLS 1.3 with the phone's certificate, SPAKE2
 * with the pairing code and the TLS session's exported key as password, then both sides' PeerInfo
 * under AES-128-GCM. The board keeps the phone's key once this succeeds.
 */
public final class AdbTlsSession {
    /**
     * Packet type bytes for the SPAKE2 exchange and the encrypted PeerInfo.
     */
    private static final int SPAKE2_MSG = 0;
    private static final int PEER_INFO = 1;
    /**
     * The plaintext PeerInfo size. With the 16-byte GCM tag a packet carries 8208 bytes, the most
     * readPacket accepts.
     */
    private static final int PEER_INFO_SIZE = 8192;

    public final String host;
    public final int port;
    public final byte[] code;
    public final PrivateKey key;
    public final X509Certificate certificate;
    private final Socket socket = new Socket();
    /**
     * Nonce counters, one per direction, both starting at 0, each value used once.
     */
    private long encryptCounter;
    private long decryptCounter;
    private SecretKeySpec aesKey;

    public AdbTlsSession(String host, int port, byte[] code, PrivateKey key, X509Certificate certificate) {
        this.host = host;
        this.port = port;
        this.code = code;
        this.key = key;
        this.certificate = certificate;
    }

    public void performPairing() throws IOException {
        // 10 seconds to connect, then 60 seconds per read, so a silent board fails the pairing
        // instead of hanging.
        socket.connect(new InetSocketAddress(host, port), 10000);
        socket.setSoTimeout(60000);
        JcaTlsCrypto crypto = (JcaTlsCrypto) new JcaTlsCryptoProvider().setProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider()).create(new SecureRandom());
        PairingClient client = new PairingClient(crypto);
        TlsClientProtocol tls = new TlsClientProtocol(socket.getInputStream(), socket.getOutputStream());
        // Blocks until the handshake ends, which is when PairingClient records the exported key
        // read on the next line.
        tls.connect(client);
        byte[] exported = client.exportedKey();
        InputStream in = tls.getInputStream();
        OutputStream out = tls.getOutputStream();
        try {
            // The password is the code followed by the exported key; e.g. a 6-byte code gives 70
            // bytes, so the code only works inside this TLS session.
            byte[] password = Arrays.copyOf(code, code.length + exported.length);
            System.arraycopy(exported, 0, password, code.length, exported.length);
            Spake2 spake = new Spake2(true, "adb pair client\0".getBytes(StandardCharsets.US_ASCII),
                    "adb pair server\0".getBytes(StandardCharsets.US_ASCII));
            // Our message goes first, and processMessage relies on the state that generateMessage
            // set.
            writePacket(out, SPAKE2_MSG, spake.generateMessage(password));
            byte[] sharedKey = spake.processMessage(readPacket(in, SPAKE2_MSG));
            HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA256Digest());
            // No salt is used; the info label fixes the derivation, and the first 16 output bytes
            // are taken.
            hkdf.init(new HKDFParameters(sharedKey, null, "adb pairing_auth aes-128-gcm key".getBytes(StandardCharsets.US_ASCII)));
            byte[] aes = new byte[16];
            hkdf.generateBytes(aes, 0, 16);
            aesKey = new SecretKeySpec(aes, "AES");

            byte[] peerInfo = new byte[PEER_INFO_SIZE];
            byte[] publicKey = AdbConnection.publicKey(certificate, "Obsarel Board Setup");
            // Byte 0 stays 0 and the key text fills from byte 1, cut to 8191 bytes if longer; the
            // rest stays zero.
            System.arraycopy(publicKey, 0, peerInfo, 1, Math.min(publicKey.length, PEER_INFO_SIZE - 1));
            // The counters advance after each use, so the first packet in each direction uses
            // counter 0.
            writePacket(out, PEER_INFO, crypt(Cipher.ENCRYPT_MODE, peerInfo, encryptCounter++));
            byte[] boardInfo = crypt(Cipher.DECRYPT_MODE, readPacket(in, PEER_INFO), decryptCounter++);
            // A bad GCM tag throws a GeneralSecurityException, which lands in the second catch
            // with its own message.
            if (boardInfo.length != PEER_INFO_SIZE) throw new IOException("Board ka pairing reply galat hai");
        } catch (IOException e) {
            // A board that refused our code closes the session without a reply.
            throw new IOException("Pairing nahi hui. Board par dikh raha current pairing code aur pairing port check karein.", e);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Also catches the IllegalArgumentException that Spake2.decode throws when the board's
            // message is not a point.
            throw new IOException("Pairing nahi hui: " + e.getMessage(), e);
        }
    }

    private byte[] crypt(int mode, byte[] data, long counter) throws GeneralSecurityException {
        // The counter fills the first 8 nonce bytes little-endian and the last 4 stay zero; e.g.
        // counter 1 gives 01 followed by eleven zero bytes.
        byte[] nonce = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putLong(counter).array();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag, so encryption adds 16 bytes and decryption expects them.
        cipher.init(mode, aesKey, new GCMParameterSpec(128, nonce));
        return cipher.doFinal(data);
    }

    /** Header: version 1, type, big-endian payload length. */
    private static void writePacket(OutputStream out, int type, byte[] payload) throws IOException {
        // ByteBuffer defaults to big-endian, so a 100-byte payload gets the header 01, type, 00 00
        // 00 64.
        out.write(ByteBuffer.allocate(6).put((byte) 1).put((byte) type).putInt(payload.length).array());
        out.write(payload);
        out.flush();
    }

    private static byte[] readPacket(InputStream in, int type) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[6];
        data.readFully(header);
        ByteBuffer fields = ByteBuffer.wrap(header);
        int length = fields.getInt(2);
        // A wrong version, a type other than the expected one, or a length outside 0..8208 fails
        // before any payload is read.
        if (header[0] != 1 || header[1] != type || length < 0 || length > PEER_INFO_SIZE + 16) {
            throw new IOException("Board ka pairing packet galat hai");
        }
        byte[] payload = new byte[length];
        data.readFully(payload);
        return payload;
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // Closing breaks a pairing in progress; nothing else to do.
        }
    }

    /** TLS 1.3 client offering the phone's certificate; the code, not the board's certificate, is checked. */
    private final class PairingClient extends DefaultTlsClient {
        private final JcaTlsCrypto jca;
        private byte[] exported;

        PairingClient(JcaTlsCrypto crypto) {
            super(crypto);
            this.jca = crypto;
        }

        byte[] exportedKey() {
            return exported;
        }

        // The key can be exported only while the handshake completes.
        @Override public void notifyHandshakeComplete() throws IOException {
            super.notifyHandshakeComplete();
            // Label "adb-label\0" with no context, 64 bytes; exportedKey stays null if the
            // handshake never completed.
            exported = context.exportKeyingMaterial("adb-label\0", null, 64);
        }

        @Override protected ProtocolVersion[] getSupportedVersions() {
            // Only TLS 1.3 is offered.
            return ProtocolVersion.TLSv13.only();
        }

        @Override public TlsAuthentication getAuthentication() {
            return new TlsAuthentication() {
                @Override public void notifyServerCertificate(TlsServerCertificate serverCertificate) {
                }

                @Override public TlsCredentials getClientCredentials(CertificateRequest request) throws IOException {
                    // TLS 1.3 needs the reply to echo the request's context. The chain holds only
                    // the phone's certificate, and the key signs with RSA-PSS over SHA-256.
                    Certificate chain = new Certificate(request.getCertificateRequestContext(), new CertificateEntry[]{
                            new CertificateEntry(jca.createCertificate(encoded()), null)});
                    return new JcaDefaultTlsCredentialedSigner(new TlsCryptoParameters(context), jca, key, chain,
                            SignatureAndHashAlgorithm.rsa_pss_rsae_sha256);
                }
            };
        }

        /**
         * Wraps the checked encoding error as an IOException, which getClientCredentials may
         * throw.
         */
        private byte[] encoded() throws IOException {
            try {
                return certificate.getEncoded();
            } catch (java.security.cert.CertificateEncodingException e) {
                throw new IOException(e);
            }
        }
    }
}
