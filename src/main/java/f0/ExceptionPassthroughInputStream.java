/*
 * Instances are pooled. obtain reuses a pooled wrapper or makes a new one, then points it at the
 * given stream. Every method delegates to the wrapped stream, and the read and skip methods record
 * an IOException before rethrowing it. release clears the state and returns the wrapper to the
 * pool. Once released, the instance must not be used, because wrapped is null.
 */
package f0;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;

import com.bumptech.glide.util.Util;

/**
 * Pooled wrapper that remembers the last IOException thrown by read or skip, so a caller can check
 * getException() after a consumer swallowed it.
 */
public final class ExceptionPassthroughInputStream extends InputStream {
    /**
     * Both obtain and release synchronize on this queue, so callers on different threads can share
     * the pool.
     */
    private static final Queue<ExceptionPassthroughInputStream> POOL = Util.createQueue(0);
    private InputStream wrapped;
    /**
     * Stays set through later successful reads; only release clears it.
     */
    private IOException exception;

    ExceptionPassthroughInputStream() {
    }

    public static ExceptionPassthroughInputStream obtain(InputStream inputStream) {
        Queue<ExceptionPassthroughInputStream> queue = POOL;
        ExceptionPassthroughInputStream pooledInputStream;
        // Only the poll is locked. The wrapper is set up afterwards, when no other thread can hold
        // it.
        synchronized (queue) {
            pooledInputStream = queue.poll();
        }
        if (pooledInputStream == null) {
            pooledInputStream = new ExceptionPassthroughInputStream();
        }
        pooledInputStream.setInputStream(inputStream);
        return pooledInputStream;
    }

    public IOException getException() {
        return this.exception;
    }

    @Override
    public int available() throws IOException {
        return this.wrapped.available();
    }

    void setInputStream(InputStream inputStream) {
        this.wrapped = inputStream;
    }

    @Override
    public void close() throws IOException {
        this.wrapped.close();
    }

    @Override
    public void mark(int readLimit) {
        this.wrapped.mark(readLimit);
    }

    @Override
    public boolean markSupported() {
        return this.wrapped.markSupported();
    }

    @Override
    public int read() throws IOException {
        try {
            int read = this.wrapped.read();
            return read;
        } catch (IOException iOException) {
            this.exception = iOException;
            throw iOException;
        }
    }

    /**
     * Does not close the wrapped stream; closing it is up to the caller.
     */
    public void release() {
        // Fields are cleared before the wrapper goes back to the pool, so the next obtain starts
        // with no stale exception and the pool keeps no reference to the old stream.
        this.exception = null;
        this.wrapped = null;
        Queue<ExceptionPassthroughInputStream> queue = POOL;
        synchronized (queue) {
            queue.offer(this);
            return;
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        this.wrapped.reset();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        try {
            byteCount = this.wrapped.skip(byteCount);
            return byteCount;
        } catch (IOException iOException) {
            this.exception = iOException;
            throw iOException;
        }
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        try {
            int read = this.wrapped.read(buffer);
            return read;
        } catch (IOException iOException) {
            this.exception = iOException;
            throw iOException;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        try {
            int read = this.wrapped.read(buffer, offset, length);
            return read;
        } catch (IOException iOException) {
            this.exception = iOException;
            throw iOException;
        }
    }
}
