/*
 * Drives one board over ADB. connect opens a TCP socket and hands it to startSession, which sends
 * CNXN and waits for the connection's reader thread to report success; runTlsPairing runs a
 * separate pairing-code exchange. Once adbConnection is set, runShell and pushApk each open one
 * ADB stream and arm a timer on the shared single-thread executor that calls cancelAndClose if the
 * work overruns. The volatile cancelled, socket, tlsSession and adbConnection fields let
 * cancelAndClose, run from another thread or the timer, break off whichever step is active.
 */
package app.setup;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import adb.AdbConnection;
import adb.AdbException;
import adb.AdbInputStream;
import adb.AdbMessage;
import adb.AdbOutputStream;
import adb.AdbStream;
import adb.AdbTlsSession;
import model.CommandResult;

public final class AdbBoardClient implements Closeable {
    public void connect(
            AdbIdentity identity,
            String host,
            int port)
            throws AdbException, IOException, InterruptedException {
        // cancelled is only ever set to true, never reset, so once a client is cancelled every
        // later connect, shell or upload call fails.
        if (cancelled) throw new IOException("Setup cancel hua");
        Socket plainSocket = new Socket();
        // Published before the blocking connect so cancelAndClose on another thread can close the
        // socket while the connect or handshake is still waiting.
        socket = plainSocket;
        try {
            plainSocket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            startSession(identity, plainSocket, host, port);
        } catch (Exception e) {
            // On any failure, including a cancel during startSession, the raw socket is closed
            // before the same exception is rethrown.
            try { plainSocket.close(); } catch (Exception ignored) {}
            throw e;
        } finally {
            // The socket field only covers this window; afterwards cancelAndClose reaches the
            // session through adbConnection instead.
            socket = null;
        }
    }

    public CommandResult runShell(String command, int timeoutSeconds)
            throws AdbException, IOException, InterruptedException {
        // Read once into a local so a concurrent cancelAndClose nulling the field cannot break
        // this call halfway.
        AdbConnection connection = adbConnection;
        if (connection == null || cancelled) {
            throw new IOException("Board connect nahi hai");
        }

        // The watchdog cancels the whole client, not just this command, so a timed-out client
        // cannot run further commands.
        Future<?> timeout = timeoutExecutor.schedule(new CloseTask(this, 0), timeoutSeconds, TimeUnit.SECONDS);
        // Parentheses run the command in a subshell, so an exit inside it still lets the printf
        // run and $? holds the subshell's status; output is then read until the stream ends.
        try {
            // A trailing exit sentinel carries the exit status and shows that the reply arrived in full.
            try (AdbStream stream = connection.open(
                    "shell:(" + command + "); __sc=$?; printf '\\n__SC_EXIT__%s\\n' \"$__sc\"")) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                AdbInputStream output = new AdbInputStream();
                output.stream = stream;
                byte[] buffer = new byte[8192];
                int read;
                while ((read = output.read(buffer, 0, buffer.length)) != -1) {
                    // The check runs before appending, so output of exactly MAX_SHELL_BYTES (2
                    // MiB) is accepted and one byte more aborts the call.
                    if (body.size() + read > MAX_SHELL_BYTES) {
                        throw new IOException("Board response bahut bada hai; setup roka gaya");
                    }
                    body.write(buffer, 0, read);
                }
                String text = body.toString("UTF-8");
                // The marker must close the text: a command printing "ok" and a newline produces
                // "ok\n\n__SC_EXIT__3\n", which yields output "ok\n" and exit code 3; $ without
                // multiline mode only matches at the end.
                Matcher exitMarker = Pattern.compile("\\r?\\n__SC_EXIT__(\\d+)\\s*$")
                        .matcher(text);
                // Without the marker at the end the reply is treated as cut off, and no partial
                // output is returned.
                if (!exitMarker.find()) {
                    throw new IOException("Board reply adhura mila. Connection check karke dobara try karein.");
                }
                return new CommandResult(text.substring(0, exitMarker.start()),
                        Integer.parseInt(exitMarker.group(1)));
            }
        } finally {
            timeout.cancel(false);
        }
    }

    public void pushApk(byte[] apk, String remotePath)
            throws AdbException, IOException, InterruptedException {
        // Only the two known upload paths are accepted.
        if (!remotePath.equals("/data/local/tmp/obsarel-setup-v119.apk")
                && !remotePath.equals("/data/local/tmp/obsarel-setup-verify.apk")) {
            throw new SecurityException("Unexpected upload path");
        }
        AdbConnection connection = adbConnection;
        if (connection == null || cancelled) {
            throw new IOException("Board connect nahi hai");
        }
        // Uploads get a fixed 90-second watchdog regardless of APK size; expiry cancels the whole
        // client as in runShell.
        Future<?> timeout = timeoutExecutor.schedule(new CloseTask(this, 0), APK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        try {
            // ADB sync protocol: every record is a 4-byte ASCII id plus a little-endian 32-bit
            // length, written by writeSyncHeader.
            try (AdbStream stream = connection.open("sync:")) {
                AdbOutputStream output = new AdbOutputStream(stream, 0);
                AdbInputStream inputStream = new AdbInputStream();
                inputStream.stream = stream;
                // The SEND payload is the remote path and the file mode joined by a comma.
                byte[] pathAndMode = (remotePath + ",33188").getBytes(StandardCharsets.UTF_8);
                writeSyncHeader(output, "SEND", pathAndMode.length);
                output.write(pathAndMode, 0, pathAndMode.length);

                // The APK goes out in DATA records of at most SYNC_CHUNK_SIZE bytes; a 70,000-byte
                // APK becomes pieces of 32768, 32768 and 4464 bytes.
                int offset = 0;
                while (offset < apk.length) {
                    // Checked per record so a cancel stops the upload between chunks rather than
                    // after the whole file.
                    if (cancelled) throw new IOException("Setup cancel hua");
                    int piece = Math.min(SYNC_CHUNK_SIZE, apk.length - offset);
                    writeSyncHeader(output, "DATA", piece);
                    output.write(apk, offset, piece);
                    offset += piece;
                }
                // In DONE the length field carries the modification time in seconds since the
                // epoch, cast to int.
                writeSyncHeader(output, "DONE", (int) (System.currentTimeMillis() / 1000L));
                output.flush();

                // The device answers with one 8-byte header: OKAY on success, otherwise an id plus
                // the length of an error text that follows.
                DataInputStream syncInput = new DataInputStream(inputStream);
                byte[] responseHeader = new byte[8];
                syncInput.readFully(responseHeader);
                String response = new String(responseHeader, 0, 4, StandardCharsets.US_ASCII);
                int responseLength = ByteBuffer.wrap(responseHeader, 4, 4)
                        .order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (!"OKAY".equals(response)) {
                    // The length comes from the device, so it is bounded to 0..64 KiB before it
                    // sizes an array.
                    if (responseLength < 0 || responseLength > 64 * 1024) {
                        throw new IOException("Invalid ADB sync response");
                    }
                    byte[] message = new byte[responseLength];
                    syncInput.readFully(message);
                    throw new IOException("APK transfer failed: "
                            + new String(message, StandardCharsets.UTF_8));
                }
            }
        } finally {
            timeout.cancel(false);
        }
    }

    @Override public void close() {
        // Unlike a watchdog expiry, close also shuts down the timeout executor, so no further
        // watchdogs can be scheduled.
        new CloseTask(this, 1).run();
    }

    /**
     * Takes any Socket, so a caller with its own connected socket can skip connect; the socket is
     * passed straight into the AdbConnection.
     */
    public void startSession(
            AdbIdentity identity,
            Socket plainSocket,
            String host,
            int port) throws AdbException, IOException, InterruptedException {
        AdbConnection connection = new AdbConnection(host, port,
                new AdbCredentials(identity.privateKey, identity.certificate), plainSocket);
        // Stored before the handshake so a concurrent cancelAndClose can close the connection
        // while waitForConnect blocks.
        adbConnection = connection;
        connection.identity = "Obsarel Board Setup";
        if (connection.connected) {
            throw new IllegalStateException("Already connected");
        }
        // CNXN with protocol version 0x01000001 and a 1 MiB maximum payload.
        connection.sendMessage(AdbMessage.create(AdbMessage.CNXN, 16777217, 1048576, AdbMessage.connectPayload));
        // The auth flags are reset before the reader thread starts, so the thread begins a fresh
        // attempt with neither signature nor public key sent.
        connection.connectAttempted = true;
        connection.authSignatureSent = false;
        connection.authPublicKeySent = false;
        connection.readerThread.start();
        // Waits up to 40 seconds for the reader thread to report the connection; on timeout the
        // whole client is cancelled.
        if (!connection.waitForConnect(40L, TimeUnit.SECONDS)) {
            cancelAndClose();
            throw new IOException("Board par Allow USB debugging / pairing permission accept karein");
        }
        // A cancel that arrived during the wait is reported as failure even though the handshake
        // completed.
        if (cancelled) {
            cancelAndClose();
            throw new IOException("Setup cancel hua");
        }
    }

    /**
     * Pairing uses its own TLS session, separate from adbConnection; publishing it in tlsSession
     * lets cancelAndClose close it mid-exchange.
     */
    public void runTlsPairing(AdbIdentity identity, String host, int port, String pairingCode)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, KeyManagementException {
        if (cancelled) throw new IOException("Setup cancel hua");
        AdbTlsSession session = new AdbTlsSession(
                host,
                port,
                pairingCode.getBytes(StandardCharsets.UTF_8),
                identity.privateKey,
                identity.certificate);
        tlsSession = session;
        try {
            session.performPairing();
        } finally {
            // Closed and cleared whether pairing succeeds or throws.
            session.close();
            tlsSession = null;
        }
        // A cancel during pairing fails the call even if performPairing returned normally.
        if (cancelled) throw new IOException("Setup cancel hua");
    }

    /**
     * Callable from any thread, including the timeout executor: it sets cancelled first, then
     * closes each resource present, swallowing close errors so one failure does not skip the rest.
     */
    public void cancelAndClose() {
        cancelled = true;
        try { if (tlsSession != null) tlsSession.close(); } catch (Exception ignored) {}
        try { if (socket != null) socket.close(); } catch (Exception ignored) {}
        try { if (adbConnection != null) adbConnection.close(); } catch (Exception ignored) {}
        adbConnection = null;
    }

    /**
     * id must be 4 ASCII characters; for example "DATA" with length 4464 writes D, A, T, A then
     * the bytes 0x70 0x11 0x00 0x00.
     */
    public static void writeSyncHeader(AdbOutputStream output, String id, int length)
            throws IOException {
        output.write(id.getBytes(StandardCharsets.US_ASCII));
        output.write(ByteBuffer.allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN).putInt(length).array());
    }

    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int MAX_SHELL_BYTES = 2 * 1024 * 1024;
    private static final long APK_TIMEOUT_SECONDS = 90L;
    private static final int SYNC_CHUNK_SIZE = 32 * 1024;

    public volatile Socket socket;
    public volatile boolean cancelled;
    public volatile AdbTlsSession tlsSession;
    public volatile AdbConnection adbConnection;
    /**
     * One thread runs every watchdog; it stays alive until close calls shutdownNow.
     */
    public final ScheduledExecutorService timeoutExecutor =
            Executors.newSingleThreadScheduledExecutor();
}
