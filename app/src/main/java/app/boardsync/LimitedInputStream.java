/*
 * Filter stream that counts remaining down by each byte delivered, so a caller reading to the end
 * stops at the limit even when the stream beneath goes on.
 */
package app.boardsync;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads at most limit bytes of the stream beneath, then reports its end. */
public final class LimitedInputStream extends FilterInputStream {
    public long remaining;

    public LimitedInputStream(InputStream in, long limit) {
        super(in);
        remaining = limit;
    }

    @Override public int read() throws IOException {
        if (remaining <= 0) return -1;
        int value = in.read();
        if (value != -1) remaining--;
        return value;
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (remaining <= 0) return -1;
        // Example: with remaining 5, a request for 10 bytes asks for at most 5; if 3 arrive,
        // remaining drops to 2. A count of -1 or 0 leaves remaining unchanged.
        int count = in.read(buffer, offset, (int) Math.min(length, remaining));
        if (count > 0) remaining -= count;
        return count;
    }
}
