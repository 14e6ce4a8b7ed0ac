/*
 * Keeps reads after mark() within that mark's read limit so reset() stays valid. mark stores the
 * limit as a byte budget. Each read or skip is clipped to the budget and subtracts what it
 * consumed. At zero, reads return -1 and skip returns 0. reset removes the budget. Example: after
 * mark(10), a 16-byte read gets at most 10 bytes, and the next read returns -1.
 */
package f0;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MarkEnforcingInputStream extends FilterInputStream {
    // Bytes left before the mark's read limit; Integer.MIN_VALUE when no mark is set
    private int availableBytes = Integer.MIN_VALUE;

    public MarkEnforcingInputStream(InputStream inputStream) {
        super(inputStream);
    }

    /**
     * Example: with a budget of 4, a request for 10 becomes 4. With no mark set, the request
     * passes through unchanged.
     */
    private long getBytesToRead(long byteCount) {
        int limit = this.availableBytes;
        if (limit == 0) {
            return -1L;
        }
        if (limit != Integer.MIN_VALUE && byteCount > (long)limit) {
            return limit;
        }
        return byteCount;
    }

    private void updateAvailableBytesAfterRead(long byteCount) {
        int limit = this.availableBytes;
        // An end-of-stream result of -1 leaves the budget as it was. Otherwise the count is
        // subtracted; for example, 10 minus 4 leaves 6.
        if (limit != Integer.MIN_VALUE && byteCount != -1L) {
            this.availableBytes = (int)((long)limit - byteCount);
        }
    }

    @Override
    public int available() throws IOException {
        int limit = this.availableBytes;
        if (limit == Integer.MIN_VALUE) {
            return super.available();
        }
        // Never reports more bytes than the remaining budget.
        return Math.min(limit, super.available());
    }

    @Override
    public synchronized void mark(int readLimit) {
        super.mark(readLimit);
        this.availableBytes = readLimit;
    }

    @Override
    public int read() throws IOException {
        if (this.getBytesToRead(1L) == -1L) {
            return -1;
        }
        int read = super.read();
        this.updateAvailableBytesAfterRead(1L);
        return read;
    }

    @Override
    public synchronized void reset() throws IOException {
        super.reset();
        // The budget is dropped rather than restored, so reads have no limit until the next mark.
        this.availableBytes = Integer.MIN_VALUE;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        if ((byteCount = this.getBytesToRead(byteCount)) == -1L) {
            return 0L;
        }
        byteCount = super.skip(byteCount);
        this.updateAvailableBytesAfterRead(byteCount);
        return byteCount;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // The clipped value is at most length, so the cast back to int cannot overflow.
        if ((length = (int)this.getBytesToRead(length)) == -1) {
            return -1;
        }
        int read = super.read(buffer, offset, length);
        this.updateAvailableBytesAfterRead(read);
        return read;
    }
}
