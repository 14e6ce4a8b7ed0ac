package f0;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;

/**
 * Pooled wrapper that remembers the last IOException thrown by read or skip, so a caller can check
 * a() after a consumer swallowed it.
 */
public final class d_2 extends InputStream {
    private static final Queue<d_2> c = l_2.g(0);
    private InputStream a;
    private IOException b;

    d_2() {
    }

    /**
     * Reuses a pooled instance when one is available, else allocates a new one. Polling is
     * synchronized because the queue is shared.
     */
    public static d_2 b(InputStream inputStream) {
        Queue<d_2> queue = c;
        d_2 pooledInputStream;
        synchronized (queue) {
            pooledInputStream = queue.poll();
        }
        if (pooledInputStream == null) {
            pooledInputStream = new d_2();
        }
        pooledInputStream.c(inputStream);
        return pooledInputStream;
    }

    /**
     * Returns null unless a read or skip on the current stream has failed. available, mark and
     * reset failures are not recorded.
     */
    public IOException a() {
        return this.b;
    }

    @Override
    public int available() throws IOException {
        return this.a.available();
    }

    void c(InputStream inputStream) {
        this.a = inputStream;
    }

    /**
     * Closes only the wrapped stream. The wrapper stays out of the pool until release() is called.
     */
    @Override
    public void close() throws IOException {
        this.a.close();
    }

    @Override
    public void mark(int readLimit) {
        this.a.mark(readLimit);
    }

    @Override
    public boolean markSupported() {
        return this.a.markSupported();
    }

    @Override
    public int read() throws IOException {
        try {
            int read = this.a.read();
            return read;
        } catch (IOException iOException) {
            this.b = iOException;
            throw iOException;
        }
    }

    /**
     * Clears both the stream and the stored error before pooling, so the next user starts fresh.
     * The instance must not be used after this call.
     */
    public void release() {
        this.b = null;
        this.a = null;
        Queue<d_2> queue = c;
        synchronized (queue) {
            queue.offer(this);
            return;
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        this.a.reset();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        try {
            byteCount = this.a.skip(byteCount);
            return byteCount;
        } catch (IOException iOException) {
            this.b = iOException;
            throw iOException;
        }
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        try {
            int read = this.a.read(buffer);
            return read;
        } catch (IOException iOException) {
            this.b = iOException;
            throw iOException;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        try {
            int read = this.a.read(buffer, offset, length);
            return read;
        } catch (IOException iOException) {
            this.b = iOException;
            throw iOException;
        }
    }
}
