/*
 * Batches writes into pending and hands them to AdbStream.write, which splits them into
 * maxData-sized WRTE messages and waits for each OKAY. The USB path sends every call at once.
 */
package adb;

import app.setup.UsbAdbSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to an ADB stream, gathering small writes until flush or until a message is full; given a
 * UsbAdbSocket, writes straight to the bulk OUT endpoint.
 */
public final class AdbOutputStream extends OutputStream {
    public final AdbStream stream;
    public final UsbAdbSocket usb;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public AdbOutputStream(AdbStream stream, int ignored) {
        this.stream = stream;
        this.usb = null;
    }

    public AdbOutputStream(UsbAdbSocket usb) {
        this.stream = null;
        this.usb = usb;
    }

    @Override public void write(int value) throws IOException {
        write(new byte[]{(byte) value}, 0, 1);
    }

    @Override public void write(byte[] data, int offset, int length) throws IOException {
        if (usb != null) {
            if (usb.closed) throw new IOException("USB connection band hai");
            // Copies the slice because bulkTransfer takes a whole array. A short transfer or a
            // 10-second timeout fails.
            byte[] chunk = java.util.Arrays.copyOfRange(data, offset, offset + length);
            if (usb.connection.bulkTransfer(usb.outEndpoint, chunk, chunk.length, 10000) != chunk.length) {
                throw new IOException("USB write fail hua");
            }
            return;
        }
        pending.write(data, offset, length);
        // Bytes below maxData stay pending until flush is called. For example, with maxData 4096 a
        // 10000-byte write goes out as 4096, 4096 and 1808.
        if (pending.size() >= stream.connection.maxData) flush();
    }

    @Override public void flush() throws IOException {
        if (usb != null || pending.size() == 0) return;
        byte[] data = pending.toByteArray();
        pending.reset();
        stream.write(data, 0, data.length);
    }
}
