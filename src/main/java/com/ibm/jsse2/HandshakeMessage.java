package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;

/*
 * A handshake message: its length and bytes as written, and its trace.
 */
abstract class HandshakeMessage {

    static final Debug debug = Debug.getInstance("handshake");

    abstract int getSecretLength();

    abstract int getEncodedLength();

    abstract void writeEncoded(HandshakeOutStream out) throws IOException;

    abstract void dump(PrintStream p) throws IOException;
}
