package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

/**
 * An SSL/TLS input record read from a ByteBuffer.  Decrypted records
 * have their padding and MAC checked here.
 */
final class InputRecord extends ContentTypeNames {

    /* Store the parent connection object */
    private SSLConnectionImpl	connection;

    /*
     * Set while data is handled by the superclass rather than as
     * V3 application data records.
     */
    private boolean skipping;

    /** Dummy zero length ByteBuffer returned by read() */
    private static ByteBuffer EMPTY = ByteBuffer.allocate(0);

    InputRecord(SSLConnectionImpl conn) {
	connection = conn;
    }

    /*
     * While skipping, the superclass knows the content type;
     * otherwise it is application data.
     */
    @Override
    byte contentType() {
        if (skipping) {
            return super.contentType();
        } else {
            return 23; // application_data
        }
    }

    /*
     * Returns the length of the record at the buffer's position,
     * or -1 if not even a record header is available.
     *
     * Before the record format has been verified, anything other
     * than a handshake or alert record must be an SSLv2 client
     * hello (or message type 4), else the record is rejected.
     */
    int recordLength(ByteBuffer buffer) throws SSLException {
	byte v2;
        int len;
        boolean isSslV2;

        if (buffer.remaining() < 5) {
            return -1;
        }

        int pos = buffer.position();
        v2 = buffer.get(pos);

	/* 22 = handshake, 21 = alert */
	if (!formatVerified && v2 != 22 && v2 != 21) {
            isSslV2 = (v2 & 0x80) != 0;
	    if (!isSslV2 ||
		    (buffer.get(pos + 2) != 1 &&
		     buffer.get(pos + 2) != 4)) {
		    throw new SSLException(strings[3]);
	    }
	    checkRecordVersion(ProtocolVersion.valueOf(
		buffer.get(pos + 3), buffer.get(pos + 4)), true);

	    len = (((v2 & (isSslV2 ? 0x7F : 0x3F)) << 8) +
		   (buffer.get(pos + 1) & 0xFF) + (isSslV2 ? 2 : 3));
	    return len;
	}

	checkRecordVersion(ProtocolVersion.valueOf(
	    buffer.get(pos + 1), buffer.get(pos + 2)), false);

        formatVerified = true;

	len = 5 + ((buffer.get(pos + 3) & 0xFF) << 8) +
		(buffer.get(pos + 4) & 0xFF);

	return len;
    }

    /*
     * Decrypts the record, removes the padding and checks the MAC.
     */
    ByteBuffer decrypt(MacBase mac, CipherBox cipher, ByteBuffer bb) throws BadPaddingException {
	int len;
	BadPaddingException reservedException = null;

	if (skipping) {
	    decrypt(mac, cipher);
	    return EMPTY;
	}

        int macLen = (mac instanceof TlsMac) ?
                ((TlsMac) mac).getTagLength() : 0;

        int remaining = bb.remaining();
        if (!cipher.isNull()) {
    	    try {
		len = cipher.decryptRecord(mac, contentType(), bb);
                if (cipher.hasExplicitIv()) {
                    bb.position(bb.position() + len);
                }
                cipher.removePadding(bb, macLen);
                bb.position(len);
	    } catch (BadPaddingException bpe) {
		reservedException = bpe;
	    }
        }

	/*
	 * Check the MAC even if the padding was bad, so that both
	 * cases take about the same time.
	 */
	if ((mac instanceof TlsMac) && macLen != 0) {

	    /* adjust limit for MAC tag */
            int limit = bb.limit() - macLen;

	    if (bb.remaining() < macLen) {
		if (reservedException == null) {
		    reservedException = new BadPaddingException(strings[6]);
		}
		limit = remaining - macLen;
		bb.limit(remaining);
	    }

	    if (verifyMac(contentType(), bb, (TlsMac) mac, false)
					&& reservedException == null) {
		reservedException = new BadPaddingException(strings[5]);
            }

	    if (cipher.hasMacAtEnd()) {
		len = calculateRemainingLen((TlsMac) mac, remaining, limit);

		if (len > buf.length) {
		    throw new RuntimeException(strings[4]);
		}
		computeDummyMac(contentType(), buf, 0, len, (TlsMac)mac, true);
	    }

	    bb.limit(limit);
	}

	/*
	 * Padding and MAC problems are only reported after all
	 * checks are done.
	 */
	if (reservedException != null) {
	    throw reservedException;
	}

	return bb.slice();
    }

    /**
     * Compares the MAC at the end of the buffer with the computed one.
     *
     * @param ct the content type
     * @param buf data needed to calculate the MAC
     *
     * @return true if the MAC does not match, false otherwise
     */
    private static boolean verifyMac(byte ct, ByteBuffer buf, TlsMac mac, boolean oneMore) {

	int pos = buf.position();
	int tagLen = mac.getTagLength();
	int limit = buf.limit();
	int macData = limit - tagLen;

	buf.limit(macData);

	byte[] mActual = mac.computeMac(ct, buf, oneMore);

	if (mActual == null || tagLen != mActual.length) {
	    throw new RuntimeException(strings[2]);
	}

	buf.position(macData);
	buf.limit(limit);
	try {
	    int[] results = compareMac(buf, mActual);
	    return results[0] != 0;
	} finally {
	    buf.position(pos);
	    buf.limit(macData);
	}
    }

    /* Counts mismatching and matching bytes. */
    private static int[] compareMac(ByteBuffer buf, byte[] computed) {
	int mismatched = 0;
	int matched = 0;

	for (int i = 0; i < computed.length; i++) {
	    if (buf.get() != computed[i]) {
		mismatched++;
	    } else  {
		matched++;
	    }
	}

	return new int[] { mismatched, matched };
    }

    /*
     * Hands the outgoing bytes to the connection's output.
     */
    @Override
    void write(OutputStream s, byte[] array, int offset, int length) 
	    throws IOException {
	ByteBuffer bb =
		ByteBuffer.allocate(length)
			  .put(array, offset, length)
			  .flip();
        
        connection.handshakeOutput.writeRecord(bb);
    }

    ByteBuffer readRecord(ByteBuffer buffer) throws IOException {
        if (formatVerified && buffer.get(buffer.position()) == 23) {
            skipping = false;

            int pos = buffer.position();
            int limit = buffer.limit();

	    checkRecordVersion(ProtocolVersion.valueOf(
		buffer.get(pos + 1), buffer.get(pos + 2)), 
		false);

            int len = recordLength(buffer);

            assert(len > 0);

            ByteBuffer line = null;
	    if (debug != null && Debug.isOn(strings[0])) {
                try {
                    HexDumpEncoder hd = new HexDumpEncoder();
                    line = buffer.duplicate();
                    line.limit(pos + len);
                    System.out.println(strings[1] + len);
                    hd.encodeBuffer(line, System.out);
                } catch (IOException e) {
                    // just for debugging
                }
	    }

            buffer.position(pos + 5);
            buffer.limit(pos + len);
            ByteBuffer bb = buffer.slice();

            buffer.position(buffer.limit());
            buffer.limit(limit);

            return bb;
        } else {
            skipping = true;
            read(new BufferedInput(buffer), null);
        
            return EMPTY;
        }
    }

    private static final String[] strings;

    /* Decodes the message strings. */
    static {
	String[] encoded = { "", "", "", "", "", "", "" };
	String[] decoded = new String[encoded.length];
	for (int i = 0; i < encoded.length; i++) {
	    char[] ca = encoded[i].toCharArray();
	    int t = 0;
	    while (t < ca.length) {
		ca[t] ^= (t % 5) == 0 ? 0x7E :
		    (t % 5) == 1 ? 0x4D :
		    (t % 5) == 2 ? 0x6B :
		    (t % 5) == 3 ? 0x0B :
		    0x69;
		t++;
	    }
	    decoded[i] = new String(ca).intern();
	}
	strings = decoded;
    }
}
