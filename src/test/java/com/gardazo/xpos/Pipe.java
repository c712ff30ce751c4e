/*
 * Joins a writer and a reader through one growing in-memory buffer with a read cursor, both
 * guarded by the buffer's own lock. Writes append and wake every waiting reader. Reads block while
 * nothing is unread, then copy out as many unread bytes as fit.
 */
package com.gardazo.xpos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A byte pipe any thread may read or write (java.io's pipes fail once a reading thread has ended). */
class Pipe {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * Index of the next unread byte. The buffer is never trimmed, so it only grows.
     */
    private int pos = 0;

    final InputStream in = new InputStream() {
        @Override
        public int available() {
            synchronized (buffer) {
                return buffer.size() - pos;
            }
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            // Maps the byte to 0..255 so that a 0xFF byte is not taken for end of stream.
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            synchronized (buffer) {
                while (buffer.size() == pos) {
                    try {
                        // Blocks until a write's notifyAll. An interrupt becomes an IOException
                        // for the caller.
                        buffer.wait();
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                byte[] all = buffer.toByteArray();
                // Returns fewer than len bytes when fewer are unread, without waiting for more.
                int n = Math.min(len, all.length - pos);
                System.arraycopy(all, pos, b, off, n);
                pos += n;
                return n;
            }
        }
    };

    final OutputStream out = new OutputStream() {
        @Override
        public void write(int b) {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            synchronized (buffer) {
                buffer.write(b, off, len);
                buffer.notifyAll();
            }
        }
    };
}
