package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.CertificateEntry;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.DefaultTlsServer;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsCredentialedSigner;
import org.bouncycastle.tls.TlsServerProtocol;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCrypto;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCryptoProvider;

/**
 * The stand-in board's pairing service: the server (bob) role of ADB pairing. With the right code
 * the phone's key from its PeerInfo joins the keys the board accepts; with a wrong one the board
 * closes the session without a reply.
 */
public final class PairingService {
    static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    static final BigInteger D = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P);
    static final BigInteger L = BigInteger.ONE.shiftLeft(252).add(new BigInteger("27742317777372353535851937790883648493"));

    final AdbBoard board;
    final String code;

    public PairingService(AdbBoard board, String code) {
        this.board = board;
        this.code = code;
    }

    public void listen(String bind, int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 4, InetAddress.getByName(bind));
        Thread accept = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    pair(socket.getInputStream(), socket.getOutputStream());
                } catch (Exception e) {
                    System.out.println("pairing ended: " + e);
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    void pair(InputStream rawIn, OutputStream rawOut) throws Exception {
        JcaTlsCrypto crypto = (JcaTlsCrypto) new JcaTlsCryptoProvider().setProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider()).create(new SecureRandom());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=board pairing");
        byte[] certificate = new JcaX509v3CertificateBuilder(name, BigInteger.TEN, new Date(System.currentTimeMillis() - 86400000L),
                new Date(System.currentTimeMillis() + 86400000L), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())).getEncoded();
        var server = new DefaultTlsServer(crypto) {
            @Override protected ProtocolVersion[] getSupportedVersions() {
                return ProtocolVersion.TLSv13.only();
            }

            @Override public TlsCredentialedSigner getCredentials() throws IOException {
                Certificate chain = new Certificate(TlsUtils.EMPTY_BYTES,
                        new CertificateEntry[]{new CertificateEntry(crypto.createCertificate(certificate), null)});
                return new JcaDefaultTlsCredentialedSigner(new TlsCryptoParameters(context), crypto, pair.getPrivate(),
                        chain, SignatureAndHashAlgorithm.rsa_pss_rsae_sha256);
            }

            @Override public CertificateRequest getCertificateRequest() throws IOException {
                return new CertificateRequest(TlsUtils.EMPTY_BYTES, TlsUtils.getDefaultSupportedSignatureAlgorithms(context), null, null);
            }

            @Override public void notifyClientCertificate(Certificate clientCertificate) {
            }

            byte[] exported;

            @Override public void notifyHandshakeComplete() throws IOException {
                super.notifyHandshakeComplete();
                exported = context.exportKeyingMaterial("adb-label\0", null, 64);
            }
        };
        TlsServerProtocol tls = new TlsServerProtocol(rawIn, rawOut);
        tls.accept(server);
        byte[] exported = server.exported;
        InputStream in = tls.getInputStream();
        OutputStream out = tls.getOutputStream();

        byte[] codeBytes = code.getBytes(StandardCharsets.UTF_8);
        byte[] password = Arrays.copyOf(codeBytes, codeBytes.length + 64);
        System.arraycopy(exported, 0, password, codeBytes.length, 64);
        byte[] clientMessage = read(in, 0);
        byte[] random = new byte[64];
        new SecureRandom().nextBytes(random);
        BigInteger privateScalar = le(random).mod(L).shiftLeft(3);
        byte[] passwordHash = MessageDigest.getInstance("SHA-512").digest(password);
        BigInteger w = le(passwordHash).mod(L);
        for (int bit = 0; bit < 3; bit++) if (w.testBit(bit)) w = w.add(L.shiftLeft(bit));
        BigInteger[] base = decode(encodeY(BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P)).mod(P)));
        byte[] myMessage = encode(add(mul(base, privateScalar), mul(seedPoint("N"), w)));
        write(out, 0, myMessage);
        BigInteger[] mask = mul(seedPoint("M"), w);
        byte[] shared = encode(mul(add(decode(clientMessage), new BigInteger[]{P.subtract(mask[0]).mod(P), mask[1]}), privateScalar));
        MessageDigest transcript = MessageDigest.getInstance("SHA-512");
        for (byte[] part : new byte[][]{"adb pair client\0".getBytes(StandardCharsets.US_ASCII),
                "adb pair server\0".getBytes(StandardCharsets.US_ASCII), clientMessage, myMessage, shared, passwordHash}) {
            transcript.update(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(part.length).array());
            transcript.update(part);
        }
        HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA256Digest());
        hkdf.init(new HKDFParameters(transcript.digest(), null, "adb pairing_auth aes-128-gcm key".getBytes(StandardCharsets.US_ASCII)));
        byte[] aes = new byte[16];
        hkdf.generateBytes(aes, 0, 16);
        byte[] peerInfo = gcm(Cipher.DECRYPT_MODE, aes, read(in, 1));
        String key = new String(peerInfo, 1, peerInfo.length - 1, StandardCharsets.UTF_8);
        // Only the modulus of the phone's key is added, to the board's trustedKeys, whereas adbd
        // on a real device keeps the whole newly paired public key in its stored list of accepted
        // keys.
        board.trustedKeys.add(AdbBoard.parseAdbKey(key.getBytes(StandardCharsets.UTF_8)).getModulus());
        byte[] reply = new byte[8192];
        reply[0] = 1;
        byte[] guid = "obsarel-board".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(guid, 0, reply, 1, guid.length);
        write(out, 1, gcm(Cipher.ENCRYPT_MODE, aes, reply));
        tls.close();
    }

    static byte[] gcm(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, new byte[12]));
        return cipher.doFinal(data);
    }

    static void write(OutputStream out, int type, byte[] payload) throws IOException {
        out.write(ByteBuffer.allocate(6).put((byte) 1).put((byte) type).putInt(payload.length).array());
        out.write(payload);
        out.flush();
    }

    static byte[] read(InputStream in, int type) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[6];
        data.readFully(header);
        if (header[1] != type) throw new IOException("unexpected pairing packet");
        byte[] payload = new byte[ByteBuffer.wrap(header).getInt(2)];
        data.readFully(payload);
        return payload;
    }

    static BigInteger le(byte[] bytes) {
        byte[] reversed = new byte[bytes.length + 1];
        for (int i = 0; i < bytes.length; i++) reversed[bytes.length - i] = bytes[i];
        return new BigInteger(reversed);
    }

    static BigInteger[] add(BigInteger[] a, BigInteger[] b) {
        BigInteger xx = a[0].multiply(b[0]).mod(P);
        BigInteger yy = a[1].multiply(b[1]).mod(P);
        BigInteger t = D.multiply(xx).multiply(yy).mod(P);
        return new BigInteger[]{a[0].multiply(b[1]).add(a[1].multiply(b[0])).multiply(t.add(BigInteger.ONE).modInverse(P)).mod(P),
                yy.add(xx).multiply(BigInteger.ONE.subtract(t).mod(P).modInverse(P)).mod(P)};
    }

    static BigInteger[] mul(BigInteger[] point, BigInteger k) {
        BigInteger[] r = {BigInteger.ZERO, BigInteger.ONE};
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            r = add(r, r);
            if (k.testBit(i)) r = add(r, point);
        }
        return r;
    }

    static byte[] encodeY(BigInteger y) {
        byte[] out = new byte[32];
        byte[] big = y.toByteArray();
        for (int i = 0; i < 32 && i < big.length; i++) out[i] = big[big.length - 1 - i];
        return out;
    }

    static byte[] encode(BigInteger[] point) {
        byte[] out = encodeY(point[1]);
        if (point[0].testBit(0)) out[31] |= (byte) 0x80;
        return out;
    }

    static BigInteger[] decode(byte[] s) {
        BigInteger y = le(s).clearBit(255);
        BigInteger u = y.pow(2).subtract(BigInteger.ONE).multiply(D.multiply(y.pow(2)).add(BigInteger.ONE).modInverse(P)).mod(P);
        BigInteger x = u.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P);
        if (!x.pow(2).subtract(u).mod(P).equals(BigInteger.ZERO)) x = x.multiply(BigInteger.TWO.modPow(P.subtract(BigInteger.ONE).shiftRight(2), P)).mod(P);
        if (!x.pow(2).subtract(u).mod(P).equals(BigInteger.ZERO)) throw new IllegalArgumentException("not a point");
        return new BigInteger[]{x.testBit(0) == ((s[31] & 0x80) != 0) ? x : P.subtract(x).mod(P), y};
    }

    static BigInteger[] seedPoint(String which) throws Exception {
        byte[] v = MessageDigest.getInstance("SHA-256").digest(("edwards25519 point generation seed (" + which + ")").getBytes(StandardCharsets.US_ASCII));
        while (true) {
            try {
                return decode(v);
            } catch (IllegalArgumentException e) {
                v = MessageDigest.getInstance("SHA-256").digest(v);
            }
        }
    }
}
