/*
 * Runs one ADB session over a socket the caller has already opened. The constructor only wraps the
 * socket's streams and builds the daemon reader thread; nothing here starts that thread. Once
 * running, the thread handles every incoming message. It answers the board's STLS by swapping the
 * socket for a TLS one, answers AUTH tokens with a signature and then the public key, and counts
 * down the connect latch on CNXN, on close or when reading fails, so waitForConnect returns.
 * Streams live in the shared id map: open registers one and waits for the board's OKAY, and the
 * reader routes OKAY, WRTE and CLSE to it by local id.
 */
package adb;

import adbclient.AuthRejectedException;

import app.setup.AdbCredentials;

import com.melleria.adb.AdbSupport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

/**
 * The ADB transport over the socket it is given. Its reader thread answers AUTH and STLS, marks
 * the connection on the board's CNXN and hands WRTE, OKAY and CLSE to their streams.
 */
public final class AdbConnection {
    /** DigestInfo prefix of SHA-1: the board checks the token as if it were a SHA-1 digest. */
    private static final byte[] SHA1_DIGEST_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02,
            0x1a, 0x05, 0x00, 0x04, 0x14};

    public final String host;
    public final int port;
    public final AdbCredentials credentials;
    /**
     * Replaced by the TLS socket once the board asks for STLS, so it always names the current
     * transport.
     */
    public volatile Socket socket;
    private volatile InputStream input;
    private volatile OutputStream output;
    /** Name sent with the public key, shown in the board's Allow prompt. */
    public String identity = "";
    /**
     * Set only by the reader thread on CNXN; open and waitForConnect check it.
     */
    public volatile boolean connected;
    public volatile boolean connectAttempted;
    public volatile boolean authSignatureSent;
    public volatile boolean authPublicKeySent;
    /**
     * Largest payload per WRTE: 4096 until the board's CNXN sets it, then clamped to between 256
     * bytes and 256 KiB.
     */
    public volatile int maxData = 4096;
    public final Thread readerThread;
    public final Map<Integer, AdbStream> streams = new ConcurrentHashMap<>();
    /**
     * Counted down by CNXN, close or the reader's end; countDown calls after the first do nothing.
     */
    private final CountDownLatch connectLatch = new CountDownLatch(1);
    private volatile Exception failure;
    private volatile boolean closed;
    /**
     * Guarded by this object's lock in open. Ids start at 1, so a remoteId of 0 can mean that no
     * id has arrived yet.
     */
    private int nextLocalId = 1;

    public AdbConnection(String host, int port, AdbCredentials credentials, Socket socket) throws IOException {
        this.host = host;
        this.port = port;
        this.credentials = credentials;
        this.socket = socket;
        this.input = socket.getInputStream();
        this.output = socket.getOutputStream();
        // The thread is only built here, not started, and no CNXN is sent, so the caller does
        // both. As a daemon it does not keep the process alive.
        this.readerThread = new Thread(this::readLoop, "adb-reader");
        readerThread.setDaemon(true);
    }

    /**
     * Synchronized so a header and its payload leave together while the reader thread also sends
     * OKAY and AUTH replies, and so no write falls inside the stream swap in startTls.
     */
    public synchronized void sendMessage(AdbMessage message) throws IOException {
        if (closed) throw new IOException("ADB connection band hai");
        output.write(message.header());
        if (message.payload.length > 0) output.write(message.payload);
        output.flush();
    }

    /**
     * True once the board sent CNXN. A board that refused the phone's TLS identity gives
     * AdbException, one that turned down its key AuthRejectedException (as an AdbException cause).
     */
    public boolean waitForConnect(long timeout, TimeUnit unit) throws AdbException, InterruptedException {
        // A timeout is not an error: the await result is dropped, and the method returns false
        // unless a failure was recorded.
        connectLatch.await(timeout, unit);
        Exception error = failure;
        if (!connected && error != null) {
            if (error instanceof AdbException) throw (AdbException) error;
            throw new AdbException("ADB connection fail hua: " + error.getMessage(), error);
        }
        return connected;
    }

    /** Opens a service stream; the board's CLSE in place of OKAY means it refused. */
    public AdbStream open(String destination) throws AdbException, IOException, InterruptedException {
        if (!connected || closed) throw new IOException("Board connect nahi hai");
        AdbStream stream;
        // Registered before OPEN is sent, so the reader can find the stream when the board's OKAY
        // or CLSE arrives.
        synchronized (this) {
            stream = new AdbStream(this, nextLocalId++);
            streams.put(stream.localId, stream);
        }
        sendMessage(AdbMessage.create(AdbMessage.OPEN, stream.localId, 0,
                (destination + "\0").getBytes(StandardCharsets.UTF_8)));
        // Woken either by the OKAY, which sets remoteId first, or by remoteClosed after a CLSE or
        // the connection's end, which leaves remoteId at 0.
        stream.writeReady.acquire();
        // A stream the board accepted has its id even if the board already closed it again.
        if (stream.remoteId == 0) {
            streams.remove(stream.localId);
            // Only the service name is shown, e.g. "shell:ls" gives "shell".
            throw new AdbException("Board ne " + destination.split(":")[0] + " service refuse ki");
        }
        return stream;
    }

    public void close() {
        // Set before the socket closes, so the read failure that follows is not stored as failure
        // and sendMessage refuses new writes.
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
            // Closing is best effort; the reader thread ends either way.
        }
        readerThread.interrupt();
        for (AdbStream stream : streams.values()) stream.remoteClosed();
        streams.clear();
        // Frees any waitForConnect caller, which then returns false if CNXN never came.
        connectLatch.countDown();
    }

    private void readLoop() {
        try {
            while (!closed) {
                // Reads from the current input on each pass, so after startTls the next message
                // comes through TLS. A payload over 1 MiB makes read throw and ends the loop.
                AdbMessage message = AdbMessage.read(input, 1024 * 1024);
                handle(message);
            }
        } catch (Exception e) {
            // Any error, including the AUTH rejection thrown by handle, stops the loop;
            // waitForConnect reports it if CNXN had not come.
            if (!closed) failure = e;
        } finally {
            // Wakes every blocked reader and writer. remoteClosed can run twice for one stream
            // when close also runs.
            for (AdbStream stream : streams.values()) stream.remoteClosed();
            connectLatch.countDown();
        }
    }

    private void handle(AdbMessage message) throws Exception {
        switch (message.command) {
            case AdbMessage.STLS:
                // The reply goes out in plain text before the handshake begins.
                sendMessage(AdbMessage.create(AdbMessage.STLS, 0x01000000, 0, null));
                startTls();
                break;
            case AdbMessage.AUTH:
                // Type 1 is a token: signed with the phone's key first, then the key is offered
                // for the board's Allow prompt. A third token means the board turned it down.
                if (message.arg0 != 1) break;
                if (!authSignatureSent) {
                    authSignatureSent = true;
                    sendMessage(AdbMessage.create(AdbMessage.AUTH, 2, 0, sign(message.payload)));
                } else if (!authPublicKeySent) {
                    authPublicKeySent = true;
                    sendMessage(AdbMessage.create(AdbMessage.AUTH, 3, 0, publicKey(credentials.certificate, identity)));
                } else {
                    // Thrown out of the reader loop, so it ends the connection and becomes
                    // waitForConnect's error.
                    throw new AdbException("Board ne phone ki key reject ki",
                            new AuthRejectedException("Board ne phone ki key reject ki"));
                }
                break;
            case AdbMessage.CNXN:
                // Example: a board offering 1048576 gets 262144, and one offering 0 gets 256.
                maxData = Math.max(256, Math.min(message.arg1, 256 * 1024));
                connected = true;
                connectLatch.countDown();
                break;
            case AdbMessage.OKAY: {
                // arg1 is our local id and arg0 the board's. Each OKAY releases one permit,
                // answering either the OPEN or the last WRTE.
                AdbStream stream = streams.get(message.arg1);
                if (stream != null) {
                    stream.remoteId = message.arg0;
                    stream.writeReady.release();
                }
                break;
            }
            case AdbMessage.WRTE: {
                AdbStream stream = streams.get(message.arg1);
                if (stream != null) {
                    stream.incoming.add(message.payload);
                    // Acknowledges with the ids swapped back; a WRTE for an unknown stream is
                    // dropped without a reply.
                    sendMessage(AdbMessage.create(AdbMessage.OKAY, message.arg1, message.arg0, null));
                }
                break;
            }
            case AdbMessage.CLSE: {
                AdbStream stream = streams.remove(message.arg1);
                if (stream != null) stream.remoteClosed();
                break;
            }
            default:
                break;
        }
    }

    /** Upgrades the socket to TLS 1.3 with the phone's certificate; a refusal is AdbException. */
    private void startTls() throws Exception {
        try {
            SSLSocket tls = (SSLSocket) AdbSupport.createTlsContext(credentials).getSocketFactory()
                    .createSocket(socket, host, port, true);
            tls.setUseClientMode(true);
            tls.startHandshake();
            InputStream tlsInput = tls.getInputStream();
            OutputStream tlsOutput = tls.getOutputStream();
            // TLS 1.3 sends the board's verdict on our certificate after the handshake, so a
            // refusal shows on the reader's next read and waitForConnect reports it.
            synchronized (this) {
                socket = tls;
                input = tlsInput;
                output = tlsOutput;
            }
        } catch (javax.net.ssl.SSLException e) {
            throw new AdbException("Board ne phone ki TLS identity accept nahi ki", e);
        }
    }

    private byte[] sign(byte[] token) throws GeneralSecurityException {
        // NONEwithRSA applies PKCS#1 v1.5 padding to the bytes given and hashes nothing, so the
        // prefix plus the token are signed as one DigestInfo.
        Signature signature = Signature.getInstance("NONEwithRSA");
        signature.initSign(credentials.privateKey);
        signature.update(SHA1_DIGEST_INFO);
        signature.update(token);
        return signature.sign();
    }

    /** The key in ADB's own format (modulus words, n0inv, R^2 mod n, exponent), base64, then the name. */
    static byte[] publicKey(java.security.cert.X509Certificate certificate, String identity) {
        RSAPublicKey key = (RSAPublicKey) certificate.getPublicKey();
        BigInteger modulus = key.getModulus();
        // Fixed at 64 words of 32 bits, a 2048-bit modulus. The buffer is 4 + 4 + 256 + 256 + 4 =
        // 524 bytes, which base64 turns into 700 characters.
        int words = 64;
        BigInteger r32 = BigInteger.ONE.shiftLeft(32);
        ByteBuffer buffer = ByteBuffer.allocate(4 + 4 + words * 4 * 2 + 4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(words);
        // n0inv is minus the inverse of the modulus's low word modulo 2^32; e.g. a low word of 1
        // gives 0xffffffff.
        buffer.putInt(modulus.mod(r32).modInverse(r32).negate().mod(r32).intValue());
        putWords(buffer, modulus, words);
        // R^2 mod n with R = 2^2048, written in the same word order as the modulus.
        putWords(buffer, BigInteger.ONE.shiftLeft(words * 32).pow(2).mod(modulus), words);
        // Stored as one 32-bit int, so the exponent must fit in 32 bits.
        buffer.putInt(key.getPublicExponent().intValue());
        String text = Base64.getEncoder().encodeToString(buffer.array()) + " " + identity + "\0";
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void putWords(ByteBuffer buffer, BigInteger value, int words) {
        // Least significant word first, each put little-endian by the buffer's order.
        BigInteger mask = BigInteger.ONE.shiftLeft(32).subtract(BigInteger.ONE);
        for (int i = 0; i < words; i++) {
            buffer.putInt(value.shiftRight(32 * i).and(mask).intValue());
        }
    }
}
