/*
 * Stand-in for the vendor runtime's hex dump encoder, used for trace dumps.
 * The JDK's own sun.security.util.HexDumpEncoder does the work.
 */
package com.ibm.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class HexDumpEncoder {

    private final sun.security.util.HexDumpEncoder encoder = new sun.security.util.HexDumpEncoder();

    public void encodeBuffer(ByteBuffer buffer, OutputStream out) throws IOException {
        encoder.encodeBuffer(buffer, out);
    }

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        encoder.encodeBuffer(in, out);
    }
}
