package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;

/*
 * Takes the handshake messages as they are sent, for the handshake hash.
 */
final class CipherEngine extends ByteArrayOutputStream {

    void update(byte[] b, int off, int len) {
        write(b, off, len);
    }
}
