/*
 * Lets stream readers consume a ByteBuffer directly: each read takes bytes from the buffer's
 * position and advances it, returning -1 once nothing remains.
 */
package com.ibm.jsse2;

import java.io.InputStream;
import java.nio.ByteBuffer;

/*
 * An InputStream over a ByteBuffer: reading moves the buffer's position.
 */
final class BufferedInput extends InputStream {

    private final ByteBuffer buffer;

    BufferedInput(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public int read() {
        // Masking gives 0 to 255, so a 0xFF byte is not mistaken for end of stream.
        return buffer.hasRemaining() ? buffer.get() & 0xFF : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        if (len == 0) {
            return 0;
        }
        if (!buffer.hasRemaining()) {
            return -1;
        }
        // A read returns fewer bytes than asked when fewer remain.
        len = Math.min(len, buffer.remaining());
        buffer.get(b, off, len);
        return len;
    }
}
