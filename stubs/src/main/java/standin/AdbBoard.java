package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for a board (a device can't be had here): speaks ADB on a TCP port (CNXN, then STLS and
 * TLS 1.3 with the phone's certificate required, or legacy RSA AUTH), answers the shell: service
 * from its BoardState and stores files sent through the sync: service.
 *
 * Arguments: --bind ADDRESS --port N [--auth] [--trust CERT.der] [--owner ADMIN] [--users 0:Owner,10:Kid]
 * [--package NAME:VERSIONCODE] [--pairing-port N --pairing-code CODE]. --auth asks for legacy RSA
 * AUTH in place of TLS; with a pairing code the board also runs its pairing service.
 */
public final class AdbBoard {
    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            CLSE = 0x45534c43, WRTE = 0x45545257, STLS = 0x534c5453;
    static final byte[] SHA1_DIGEST_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a,
            0x05, 0x00, 0x04, 0x14};

    public final BoardState state = new BoardState();
    /** Moduli of the phone keys this board accepts: given at start, paired, or allowed over AUTH. */
    public final Set<BigInteger> trustedKeys = ConcurrentHashMap.newKeySet();
    public boolean legacyAuth;
    /** When set, a key offered over AUTH is allowed, as after "Allow USB debugging". */
    public boolean allowOfferedKeys;
    private SSLContext tls;

    public static void main(String[] args) throws Exception {
        AdbBoard board = new AdbBoard();
        String bind = "127.0.0.1";
        int port = 5555;
        int pairingPort = 0;
        String pairingCode = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--bind": bind = args[++i]; break;
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--auth": board.legacyAuth = true; break;
                case "--pairing-port": pairingPort = Integer.parseInt(args[++i]); break;
                case "--pairing-code": pairingCode = args[++i]; break;
                case "--trust": board.trust(Files.readAllBytes(Paths.get(args[++i]))); break;
                case "--owner": board.state.deviceOwner = args[++i]; break;
                case "--users":
                    board.state.users.clear();
                    for (String user : args[++i].split(",")) {
                        String[] parts = user.split(":");
                        board.state.users.put(Integer.parseInt(parts[0]), parts[1]);
                    }
                    break;
                case "--package": {
                    String[] parts = args[++i].split(":");
                    board.state.packages.put(parts[0], Integer.parseInt(parts[1]));
                    break;
                }
                default: throw new IllegalArgumentException("Unknown argument " + args[i]);
            }
        }
        if (pairingCode != null) new PairingService(board, pairingCode).listen(bind, pairingPort);
        try (ServerSocket server = new ServerSocket(port, 8, InetAddress.getByName(bind))) {
            System.out.println("board listening on " + bind + ":" + port);
            while (true) {
                Socket client = server.accept();
                new Thread(() -> {
                    try (Socket socket = client) {
                        board.serve(socket, socket.getInputStream(), socket.getOutputStream());
                    } catch (Exception e) {
                        System.out.println("connection ended: " + e);
                    }
                }).start();
            }
        }
    }

    /** Trusts the public key of a DER certificate. */
    public void trust(byte[] certificate) throws CertificateException {
        X509Certificate parsed = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate));
        trustedKeys.add(((RSAPublicKey) parsed.getPublicKey()).getModulus());
    }

    /** One phone connection; socket is null over USB, where TLS is never offered. */
    public void serve(Socket socket, InputStream in, OutputStream out) throws Exception {
        Message hello = Message.read(in);
        if (hello.command != CNXN) throw new IOException("expected CNXN");
        // Real adbd's banner also lists model, device and features; this one names the product
        // only.
        byte[] banner = "device::ro.product.name=obsarel_board;\0".getBytes(StandardCharsets.US_ASCII);
        if (socket != null && !legacyAuth) {
            send(out, STLS, 0x01000000, 0, null);
            if (Message.read(in).command != STLS) throw new IOException("expected STLS");
            SSLSocket secure = (SSLSocket) tlsContext().getSocketFactory().createSocket(socket, null, socket.getPort(), true);
            secure.setUseClientMode(false);
            secure.setNeedClientAuth(true);
            secure.startHandshake();
            in = secure.getInputStream();
            out = secure.getOutputStream();
        } else {
            byte[] token = new byte[20];
            new SecureRandom().nextBytes(token);
            send(out, AUTH, 1, 0, token);
            while (true) {
                Message auth = Message.read(in);
                if (auth.command != AUTH) throw new IOException("expected AUTH");
                if (auth.arg0 == 2 && signedByTrustedKey(token, auth.payload)) break;
                if (auth.arg0 == 3 && allowOfferedKeys) {
                    trustedKeys.add(parseAdbKey(auth.payload).getModulus());
                    break;
                }
                new SecureRandom().nextBytes(token);
                send(out, AUTH, 1, 0, token);
            }
        }
        send(out, CNXN, 0x01000001, 256 * 1024, banner);
        Map<Integer, ByteArrayOutputStream> syncStreams = new HashMap<>();
        int nextId = 1;
        while (true) {
            Message message = Message.read(in);
            if (message.command == OPEN) {
                String destination = new String(message.payload, StandardCharsets.UTF_8).replace("\0", "");
                int local = nextId++;
                if (destination.startsWith("shell:")) {
                    byte[] reply = shell(destination.substring(6)).getBytes(StandardCharsets.UTF_8);
                    send(out, OKAY, local, message.arg0, null);
                    // All output is computed first and sent in 4096-byte WRTE packets without
                    // waiting for the phone's OKAY between them. adbd, without delayed acks, waits
                    // for OKAY before each further WRTE.
                    for (int offset = 0; offset < reply.length; offset += 4096) {
                        send(out, WRTE, local, message.arg0, Arrays.copyOfRange(reply, offset, Math.min(reply.length, offset + 4096)));
                    }
                    send(out, CLSE, local, message.arg0, null);
                } else if (destination.equals("sync:")) {
                    syncStreams.put(local, new ByteArrayOutputStream());
                    send(out, OKAY, local, message.arg0, null);
                } else {
                    // Only shell: and sync: are served; any other service is closed at once,
                    // though adbd offers many more.
                    send(out, CLSE, 0, message.arg0, null);
                }
            } else if (message.command == WRTE) {
                ByteArrayOutputStream sync = syncStreams.get(message.arg1);
                send(out, OKAY, message.arg1, message.arg0, null);
                if (sync != null) {
                    sync.write(message.payload);
                    byte[] reply = sync(sync.toByteArray());
                    if (reply != null) send(out, WRTE, message.arg1, message.arg0, reply);
                }
            } else if (message.command == CLSE) {
                if (syncStreams.remove(message.arg1) != null) send(out, CLSE, message.arg1, message.arg0, null);
            }
        }
    }

    /** Parses SEND, DATA and DONE once DONE has arrived; null while more is to come. */
    byte[] sync(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        String path = null;
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        while (buffer.remaining() >= 8) {
            byte[] id = new byte[4];
            buffer.get(id);
            int length = buffer.getInt();
            String kind = new String(id, StandardCharsets.US_ASCII);
            if (kind.equals("DONE")) {
                // Only paths under /data/local/tmp/ are stored, and the mode after the comma in
                // SEND and the mtime sent with DONE are dropped. adbd writes wherever the shell
                // user may and applies both.
                if (path == null || !path.startsWith("/data/local/tmp/")) return status("FAIL", "Permission denied");
                state.files.put(path, file.toByteArray());
                return status("OKAY", "");
            }
            if (buffer.remaining() < length) return null;
            byte[] body = new byte[length];
            buffer.get(body);
            if (kind.equals("SEND")) path = new String(body, StandardCharsets.UTF_8).split(",")[0];
            else if (kind.equals("DATA")) file.write(body, 0, length);
            else return status("FAIL", "Unknown sync request " + kind);
        }
        return null;
    }

    static byte[] status(String id, String message) {
        byte[] text = message.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(8 + text.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(id.getBytes(StandardCharsets.US_ASCII)).putInt(text.length).put(text).array();
    }

    /** Answers the app's wrapped command "(CMD); __sc=$?; printf ..." with CMD's output and its exit sentinel. */
    String shell(String wrapped) {
        Matcher inner = Pattern.compile("^\\((.*)\\); __sc=\\$\\?;").matcher(wrapped);
        String command = inner.find() ? inner.group(1) : wrapped;
        String[] result = run(command.trim());
        return result[0] + "\n__SC_EXIT__" + result[1] + "\n";
    }

    /** Output and exit status of one board command, from the board's state. */
    String[] run(String command) {
        // Commands are matched as fixed strings or prefixes, with no shell parsing. Anything else
        // gets sh's not-found message and status 127, even where a real board has the command.
        synchronized (state) {
            String[] words = command.split("\\s+");
            if (command.equals("dpm list-owners")) {
                return ok(state.deviceOwner == null ? "no owners"
                        : "1 owner:\nUser  0: admin=" + state.deviceOwner + ",DeviceOwner,Affiliated");
            }
            if (command.equals("pm list users")) {
                StringBuilder users = new StringBuilder("Users:");
                for (Map.Entry<Integer, String> user : state.users.entrySet()) {
                    users.append("\n\tUserInfo{").append(user.getKey()).append(':').append(user.getValue()).append(":c13} running");
                }
                return ok(users.toString());
            }
            if (command.startsWith("pm remove-user ")) {
                return state.users.remove(Integer.parseInt(words[2])) != null ? ok("Success: removed user")
                        : new String[]{"Error: couldn't remove user id " + words[2], "1"};
            }
            if (command.startsWith("pm install -r ")) {
                byte[] apk = state.files.get(words[3]);
                if (apk == null) return new String[]{"Failure [INSTALL_FAILED_INVALID_URI]", "1"};
                // The APK is not read: the package name comes from the path's ending and the
                // version code is always 20.
                state.packages.put(words[3].endsWith("verify.apk") ? "com.obsarel.boardverify" : BoardState.BOARD_APP, 20);
                return ok("Success");
            }
            if (command.startsWith("dumpsys package ")) {
                Integer version = state.packages.get(words[2]);
                // Apart from the version code, the dumpsys fields are fixed text.
                return ok(version == null ? "" : "Packages:\n  Package [" + words[2] + "] (4f2a1c):\n    versionCode="
                        + version + " minSdk=26 targetSdk=34\n    versionName=1.19\n");
            }
            if (command.startsWith("dpm set-device-owner ")) {
                // Only an existing owner or a second user blocks the owner here. dpm on a device
                // also refuses in other cases, such as existing accounts.
                if (state.deviceOwner != null || state.users.size() > 1) {
                    return new String[]{"java.lang.IllegalStateException: Not allowed to set the device owner because there are already several users on the device", "255"};
                }
                state.deviceOwner = words[2];
                return ok("Success: Device owner set to package " + words[2]);
            }
            if (command.equals("pm clear " + BoardState.BOARD_APP)) {
                // The board app's data goes, and with it its Device ID.
                state.deviceId = BoardState.newDeviceId();
                state.provisioned = false;
                return ok("Success");
            }
            if (command.startsWith("stat -c %s ")) {
                byte[] file = state.files.get(words[3]);
                return file == null ? new String[]{"stat: No such file or directory", "1"} : ok(String.valueOf(file.length));
            }
            if (command.startsWith("am instrument -w ") && command.endsWith("com.obsarel.boardverify/.PolicyCheckRunner")) {
                // No runner is started; the result lines are built here from state.call.
                return ok(instrument(command));
            }
            return new String[]{"/system/bin/sh: " + words[0] + ": not found", "127"};
        }
    }

    static String[] ok(String output) {
        return new String[]{output, "0"};
    }

    /** am instrument of the verify runner: the same checks PolicyCheckRunner makes before its call. */
    String instrument(String command) {
        if (!state.packages.containsKey("com.obsarel.boardverify")) {
            return "INSTRUMENTATION_FAILED: com.obsarel.boardverify/com.obsarel.boardverify.PolicyCheckRunner";
        }
        Map<String, String> extras = new HashMap<>();
        Matcher extra = Pattern.compile("-e (\\S+) (\\S+)").matcher(command);
        while (extra.find()) extras.put(extra.group(1), extra.group(2));
        String operation = extras.getOrDefault("operation", "provision");
        Map<String, String> answer = state.call("inspect", extras);
        String error = answer.get("error");
        if (error == null && (!state.ownedByBoardApp() || !state.primaryUser || state.phone)) {
            error = "SecurityException: Verified primary board Device Owner required; phone control denied";
        } else if (error == null && !operation.equals("inspect") && !operation.equals("provision")
                && !state.deviceId.equals(extras.get("expected_device_id"))) {
            error = "SecurityException: Board app Device ID changed; action denied";
        } else if (error == null && !operation.equals("inspect")) {
            answer = state.call(operation, extras);
            error = answer.get("error") == null ? null : "SecurityException: " + answer.get("error");
        }
        if (error != null) return "INSTRUMENTATION_RESULT: error=" + error + "\nINSTRUMENTATION_CODE: 0";
        StringBuilder output = new StringBuilder();
        if (operation.equals("factory_reset")) output.append("INSTRUMENTATION_STATUS: phase=OBSAREL_FACTORY_RESET_REQUESTED\nINSTRUMENTATION_STATUS_CODE: 1\n");
        for (Map.Entry<String, String> entry : answer.entrySet()) {
            output.append("INSTRUMENTATION_RESULT: ").append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        return output.append("INSTRUMENTATION_CODE: -1").toString();
    }

    boolean signedByTrustedKey(byte[] token, byte[] signature) throws Exception {
        for (BigInteger modulus : trustedKeys) {
            PublicKey key = java.security.KeyFactory.getInstance("RSA")
                    .generatePublic(new RSAPublicKeySpec(modulus, BigInteger.valueOf(65537)));
            Signature verifier = Signature.getInstance("NONEwithRSA");
            verifier.initVerify(key);
            verifier.update(SHA1_DIGEST_INFO);
            verifier.update(token);
            try {
                if (verifier.verify(signature)) return true;
            } catch (java.security.SignatureException ignored) {
                // Not signed by this key.
            }
        }
        return false;
    }

    /** Reads ADB's public key format: word count, n0inv, modulus words, R^2 words, exponent. */
    static RSAPublicKey parseAdbKey(byte[] payload) throws Exception {
        String text = new String(payload, StandardCharsets.UTF_8).split("[ \0]")[0];
        ByteBuffer buffer = ByteBuffer.wrap(Base64.getDecoder().decode(text)).order(ByteOrder.LITTLE_ENDIAN);
        int words = buffer.getInt();
        buffer.getInt();
        BigInteger modulus = BigInteger.ZERO;
        for (int i = 0; i < words; i++) {
            modulus = modulus.or(BigInteger.valueOf(buffer.getInt() & 0xffffffffL).shiftLeft(32 * i));
        }
        buffer.position(buffer.position() + words * 4);
        return (RSAPublicKey) java.security.KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(modulus, BigInteger.valueOf(buffer.getInt())));
    }

    /** TLS with a self-signed board certificate; a phone certificate passes only with a trusted key. */
    synchronized SSLContext tlsContext() throws Exception {
        if (tls != null) return tls;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=board");
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.ONE, new Date(System.currentTimeMillis() - 86400000L),
                new Date(System.currentTimeMillis() + 86400000L * 3650), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("board", pair.getPrivate(), new char[0], new X509Certificate[]{certificate});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, new char[0]);
        X509TrustManager pairedOnly = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (!trustedKeys.contains(((RSAPublicKey) chain[0].getPublicKey()).getModulus())) {
                    throw new CertificateException("phone key is not paired");
                }
            }

            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("board is never a client");
            }

            @Override public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        tls = SSLContext.getInstance("TLSv1.3");
        tls.init(keys.getKeyManagers(), new X509TrustManager[]{pairedOnly}, new SecureRandom());
        return tls;
    }

    static void send(OutputStream out, int command, int arg0, int arg1, byte[] payload) throws IOException {
        byte[] data = payload == null ? new byte[0] : payload;
        int checksum = 0;
        for (byte value : data) checksum += value & 255;
        synchronized (out) {
            out.write(ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(command).putInt(arg0).putInt(arg1)
                    .putInt(data.length).putInt(checksum).putInt(~command).array());
            out.write(data);
            out.flush();
        }
    }

    static final class Message {
        int command;
        int arg0;
        int arg1;
        byte[] payload;

        /**
         * The magic word and the payload size are not checked, though adbd rejects packets that
         * fail either.
         */
        static Message read(InputStream in) throws IOException {
            DataInputStream data = new DataInputStream(in);
            byte[] header = new byte[24];
            data.readFully(header);
            ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            Message message = new Message();
            message.command = fields.getInt();
            message.arg0 = fields.getInt();
            message.arg1 = fields.getInt();
            message.payload = new byte[fields.getInt()];
            data.readFully(message.payload);
            return message;
        }
    }
}
