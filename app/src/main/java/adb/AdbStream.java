/*
 * Holds one stream's ids, inbound queue and write permit. The connection's reader thread fills
 * incoming, sets remoteId and releases writeReady, while write and AdbInputStream block on them
 * from other threads.
 */
package adb;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

/** One ADB stream (shell or sync service) inside a connection. */
public final class AdbStream implements Closeable {
    /** Queued to wake a reader once the stream has closed. */
    static final byte[] END = new byte[0];

    public final AdbConnection connection;
    public final int localId;
    /**
     * Set by the reader on the first OKAY; 0 until then.
     */
    public volatile int remoteId;
    public volatile boolean closed;
    public final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();
    /** Released by the board's OKAY: one write may be outstanding at a time. */
    public final Semaphore writeReady = new Semaphore(0);

    public AdbStream(AdbConnection connection, int localId) {
        this.connection = connection;
        this.localId = localId;
    }

    public void write(byte[] data, int offset, int length) throws IOException {
        while (length > 0) {
            // Checked on every pass because remoteClosed wakes the acquire below, ending the loop
            // here.
            if (closed) throw new IOException("ADB stream band ho gaya");
            // Each WRTE waits for its OKAY before the next is sent; e.g. 5000 bytes at maxData
            // 4096 go as 4096 then 904.
            int piece = Math.min(length, connection.maxData);
            byte[] chunk = Arrays.copyOfRange(data, offset, offset + piece);
            connection.sendMessage(AdbMessage.create(AdbMessage.WRTE, localId, remoteId, chunk));
            try {
                writeReady.acquire();
            } catch (InterruptedException e) {
                throw new InterruptedIOException("ADB write interrupt hua");
            }
            offset += piece;
            length -= piece;
        }
    }

    /** Marks the stream closed by the board and wakes whoever waits on it. */
    void remoteClosed() {
        closed = true;
        incoming.add(END);
        // Enough permits to free every waiter. Two such releases still fit in a Semaphore's int
        // count, which matters because the connection's close and the reader's end can both call
        // this.
        writeReady.release(Integer.MAX_VALUE / 2);
    }

    @Override public void close() {
        // A stream the board already closed gets no CLSE back, and a second close sends nothing.
        if (closed) return;
        remoteClosed();
        try {
            connection.sendMessage(AdbMessage.create(AdbMessage.CLSE, localId, remoteId, null));
        } catch (IOException ignored) {
            // The connection is gone already, which closes the stream anyway.
        }
        connection.streams.remove(localId);
    }
}
