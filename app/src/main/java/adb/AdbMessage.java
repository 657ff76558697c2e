/*
 * Builds and parses ADB wire messages. header computes the 24 bytes for a message being sent, and
 * read pulls exactly one header and payload from a stream, checking the magic word and the payload
 * size.
 */
package adb;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * One ADB message: a 24-byte little-endian header (command, arg0, arg1, payload length, payload
 * checksum, command ^ 0xffffffff) and its payload.
 */
public final class AdbMessage {
    public static final int CNXN = 0x4e584e43;
    public static final int AUTH = 0x48545541;
    public static final int OPEN = 0x4e45504f;
    public static final int OKAY = 0x59414b4f;
    public static final int CLSE = 0x45534c43;
    public static final int WRTE = 0x45545257;
    public static final int STLS = 0x534c5453;
    /** Payload of CNXN from the phone: the host banner, NUL-terminated. */
    public static final byte[] connectPayload = "host::\0".getBytes(StandardCharsets.US_ASCII);

    public final int command;
    public final int arg0;
    public final int arg1;
    public final byte[] payload;

    public AdbMessage(int command, int arg0, int arg1, byte[] payload) {
        this.command = command;
        this.arg0 = arg0;
        this.arg1 = arg1;
        // A null payload becomes empty, so header and sendMessage never see null.
        this.payload = payload == null ? new byte[0] : payload;
    }

    public static AdbMessage create(int command, int arg0, int arg1, byte[] payload) {
        return new AdbMessage(command, arg0, arg1, payload);
    }

    public byte[] header() {
        int checksum = 0;
        // The sum of the payload bytes read unsigned, e.g. {0xFF, 0x01} gives 256; an empty
        // payload gives 0.
        for (byte value : payload) checksum += value & 255;
        return ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(command).putInt(arg0).putInt(arg1)
                .putInt(payload.length).putInt(checksum).putInt(~command).array();
    }

    /** Reads one message; a header whose magic does not match its command is refused. */
    public static AdbMessage read(InputStream input, int maxPayload) throws IOException {
        // DataInputStream adds no buffering, so nothing past this message is taken from the
        // underlying stream. readFully throws EOFException if the stream ends early.
        DataInputStream data = new DataInputStream(input);
        byte[] header = new byte[24];
        data.readFully(header);
        ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int command = fields.getInt();
        int arg0 = fields.getInt();
        int arg1 = fields.getInt();
        int length = fields.getInt();
        // The checksum is skipped, not checked.
        fields.getInt();
        // Rejecting negative or oversized lengths keeps a corrupt header from forcing a huge
        // allocation.
        if (fields.getInt() != ~command || length < 0 || length > maxPayload) {
            throw new IOException("Invalid ADB message");
        }
        byte[] payload = new byte[length];
        data.readFully(payload);
        return new AdbMessage(command, arg0, arg1, payload);
    }
}
