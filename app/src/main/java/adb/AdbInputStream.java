/*
 * Turns either an ADB stream's queued WRTE payloads or raw USB bulk reads into an InputStream,
 * refilling one chunk at a time and handing it out across read calls.
 */
package adb;

import app.setup.UsbAdbSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/** Reads an ADB stream's data, or, given a UsbAdbSocket, the bulk IN endpoint. */
public final class AdbInputStream extends InputStream {
    /**
     * Neither constructor sets it, so for the stream path it must be assigned before the first
     * read.
     */
    public AdbStream stream;
    public final UsbAdbSocket usb;
    private byte[] current = new byte[0];
    private int position;

    public AdbInputStream() {
        this.usb = null;
    }

    public AdbInputStream(UsbAdbSocket usb) {
        this.usb = usb;
    }

    @Override public int read() throws IOException {
        byte[] one = new byte[1];
        // Masked to 0..255 so a 0xFF byte is not mistaken for end of stream.
        return read(one, 0, 1) == -1 ? -1 : one[0] & 255;
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        // Loops because a fill can yield an empty chunk, such as a zero-length USB transfer or an
        // empty WRTE.
        while (position >= current.length) {
            if (!fill()) return -1;
        }
        int count = Math.min(length, current.length - position);
        System.arraycopy(current, position, buffer, offset, count);
        position += count;
        return count;
    }

    private boolean fill() throws IOException {
        if (usb != null) {
            if (usb.closed) return false;
            byte[] packet = new byte[16384];
            // A timeout of 0 blocks until data arrives.
            int count = usb.connection.bulkTransfer(usb.inEndpoint, packet, packet.length, 0);
            if (count < 0) throw new IOException("USB read fail hua");
            current = java.util.Arrays.copyOf(packet, count);
        } else {
            // A closed stream still hands out what arrived before its CLSE.
            if (stream.closed && stream.incoming.isEmpty()) return false;
            try {
                current = stream.incoming.take();
            } catch (InterruptedException e) {
                throw new InterruptedIOException("ADB read interrupt hua");
            }
            // END is compared by identity, so only the sentinel, not any empty payload, means end
            // of stream.
            if (current == AdbStream.END) return false;
        }
        position = 0;
        return true;
    }
}
