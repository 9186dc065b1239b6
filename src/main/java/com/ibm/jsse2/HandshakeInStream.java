/*
 * Reads handshake message fields from a byte array; getBytes16 checks that both the length and the
 * data are present before taking them.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.net.ssl.SSLProtocolException;

/*
 * The bytes of incoming handshake messages.
 */
final class HandshakeInStream extends ByteArrayInputStream {

    HandshakeInStream(byte[] data) {
        super(data);
    }

    // a vector with a 16-bit length
    byte[] getBytes16() throws IOException {
        if (available() < 2) {
            throw new SSLProtocolException("vector length missing");
        }
        // The length is big-endian: bytes 0x01 0x00 give 256.
        int len = (read() << 8) | read();
        // A short vector raises an SSLProtocolException rather than being returned truncated.
        if (available() < len) {
            throw new SSLProtocolException("vector shorter than its length " + len);
        }
        return readNBytes(len);
    }
}
