package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

/*
 * Reads whole records from a stream into buf, header first, and is read for the
 * record's plaintext. An SSLv2-format ClientHello is turned into a V3 ClientHello.
 */
class ContentTypeNames extends ByteArrayInputStream {

    static final Debug debug = Debug.getInstance("record");

    // largest V3 record: header, 2^14 bytes of data and 2048 of expansion
    private static final int MAX_RECORD = 5 + 16384 + 2048;

    // set once a V3 record header has been seen
    boolean formatVerified;

    ContentTypeNames() {
        super(new byte[MAX_RECORD], 0, 0);
    }

    byte contentType() {
        return buf[0];
    }

    // refuses versions below SSLv3 and above TLS, but an SSLv2 hello where one may come
    void checkRecordVersion(ProtocolVersion version, boolean allowV2Hello) throws SSLException {
        if ((version.value < ProtocolVersion.SSLv3.value || (version.major & 0xFF) > 3)
                && !(allowV2Hello && version == ProtocolVersion.SSL20_HELLO)) {
            throw new SSLException("Unsupported record version " + version);
        }
    }

    // reads one whole record into buf; what the peer is answered goes to o through write()
    void read(InputStream s, OutputStream o) throws IOException {
        readFully(s, buf, 0, 5);
        if ((buf[0] & 0x80) != 0 && buf[2] == 1) {
            int len = (((buf[0] & 0x7F) << 8) | (buf[1] & 0xFF)) + 2;
            byte[] v2 = Arrays.copyOf(buf, len);
            readFully(s, v2, 5, len - 5);
            if (v2[3] == 0 && v2[4] == 2) {
                // SSLv2 ERROR message, NO-CIPHER-ERROR
                write(o, new byte[] { (byte) 0x80, 3, 0, 0, 1 }, 0, 5);
                throw new SSLException("SSL 2.0 ClientHello is not supported");
            }
            convertV2Hello(v2);
            return;
        }
        if (buf[0] < 20 || buf[0] > 23) {
            throw new SSLException("Unrecognized record type " + buf[0]);
        }
        checkRecordVersion(ProtocolVersion.valueOf(buf[1], buf[2]), false);
        int len = 5 + (((buf[3] & 0xFF) << 8) | (buf[4] & 0xFF));
        if (len > MAX_RECORD) {
            throw new SSLException("Record too long: " + len);
        }
        readFully(s, buf, 5, len - 5);
        pos = 5;
        count = len;
    }

    private static void readFully(InputStream s, byte[] b, int off, int len) throws IOException {
        if (s.readNBytes(b, off, len) != len) {
            throw new EOFException("record cut short");
        }
    }

    // V3 ClientHello record from the SSLv2-format one: version, random from the challenge, suites
    private void convertV2Hello(byte[] v2) {
        int specLen = ((v2[5] & 0xFF) << 8) | (v2[6] & 0xFF);
        int sidLen = ((v2[7] & 0xFF) << 8) | (v2[8] & 0xFF);
        int chLen = ((v2[9] & 0xFF) << 8) | (v2[10] & 0xFF);
        HandshakeOutStream suites = new HandshakeOutStream();
        for (int i = 11; i < 11 + specLen; i += 3) {
            if (v2[i] == 0) {
                suites.write(v2, i + 1, 2);
            }
        }
        HandshakeOutStream body = new HandshakeOutStream();
        body.write(v2, 3, 2);
        byte[] random = new byte[32];
        int ch = 11 + specLen + sidLen;
        int n = Math.min(chLen, 32);
        System.arraycopy(v2, ch + chLen - n, random, 32 - n, n);
        body.write(random, 0, 32);
        body.write(sidLen);
        body.write(v2, 11 + specLen, sidLen);
        body.putBytes16(suites.toByteArray());
        body.write(1);
        body.write(0);
        int bodyLen = body.size();
        byte[] rec = new byte[9 + bodyLen];
        rec[0] = 22;
        rec[1] = v2[3];
        rec[2] = v2[4];
        rec[3] = (byte) ((bodyLen + 4) >> 8);
        rec[4] = (byte) (bodyLen + 4);
        rec[5] = 1;
        rec[6] = (byte) (bodyLen >> 16);
        rec[7] = (byte) (bodyLen >> 8);
        rec[8] = (byte) bodyLen;
        System.arraycopy(body.toByteArray(), 0, rec, 9, bodyLen);
        if (rec.length > buf.length) {
            buf = new byte[rec.length];
        }
        System.arraycopy(rec, 0, buf, 0, rec.length);
        pos = 5;
        count = rec.length;
    }

    void write(OutputStream s, byte[] b, int offset, int length) throws IOException {
        s.write(b, offset, length);
        s.flush();
    }

    // decrypts the record held, checks its padding and MAC; reading then gives its plaintext
    void decrypt(MacBase mac, CipherBox box) throws BadPaddingException {
        BadPaddingException failure = null;
        int tagLen = (mac instanceof TlsMac) ? ((TlsMac) mac).getTagLength() : 0;
        int fullLen = count - 5;
        ByteBuffer bb = ByteBuffer.wrap(buf, 5, fullLen).slice();
        int start = 0;
        if (!box.isNull()) {
            try {
                start = box.decryptRecord(mac, contentType(), bb);
                bb.position(start);
                box.removePadding(bb, tagLen);
            } catch (BadPaddingException e) {
                failure = e;
            }
        }
        int end = bb.limit() - tagLen;
        if (tagLen != 0 && end < start) {
            if (failure == null) {
                failure = new BadPaddingException("record shorter than its MAC");
            }
        } else if (tagLen != 0) {
            TlsMac tlsMac = (TlsMac) mac;
            byte[] expected = tlsMac.computeMac(contentType(), buf, 5 + start, end - start, false);
            byte[] actual = Arrays.copyOfRange(buf, 5 + end, 5 + end + tagLen);
            if (!MessageDigest.isEqual(expected, actual) && failure == null) {
                failure = new BadPaddingException("bad record MAC");
            }
            if (box.hasMacAtEnd()) {
                computeDummyMac(contentType(), buf, 0,
                        calculateRemainingLen(tlsMac, fullLen, end), tlsMac, true);
            }
        }
        if (failure != null) {
            throw failure;
        }
        pos = 5 + start;
        count = 5 + end;
    }

    /*
     * The count of bytes a dummy MAC must take so that the MAC of usedLen bytes costs
     * as many hash blocks as that of fullLen bytes: the same work whatever the padding.
     */
    int calculateRemainingLen(TlsMac mac, int fullLen, int usedLen) {
        int blockLen = mac.getTagLength() > 32 ? 128 : 64;
        // 13 header bytes and the hash's own padding, at least 9 or 17 bytes
        int extra = 13 + (blockLen == 128 ? 17 : 9);
        int fullBlocks = (fullLen + extra + blockLen - 1) / blockLen;
        int usedBlocks = (usedLen + extra + blockLen - 1) / blockLen;
        return 1 + (fullBlocks - usedBlocks) * blockLen;
    }

    void computeDummyMac(byte contentType, byte[] b, int offset, int length, TlsMac mac,
            boolean extraMac) {
        mac.computeMac(contentType, b, offset, length, extraMac);
    }

    static String nameOf(byte contentType) {
        switch (contentType) {
        case 20:
            return "change_cipher_spec";
        case 21:
            return "alert";
        case 22:
            return "handshake";
        case 23:
            return "application_data";
        default:
            return "content type " + contentType;
        }
    }
}
