package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;

/*
 * The bytes of outgoing handshake messages.
 */
final class HandshakeOutStream extends ByteArrayOutputStream {

    // a vector with a 16-bit length
    void putBytes16(byte[] b) {
        write(b.length >> 8);
        write(b.length);
        write(b, 0, b.length);
    }
}
