/*
 * Builds records with OutputRecordBuffer, writes them into a ByteArrayOutputStream and reads them
 * back through an InputRecord bound to an SSLConnectionImpl. The checks cover a handshake under
 * the null cipher, encrypted application data for GCM and CBC at three versions, header length
 * parsing, SSLv2-format hellos, and a record held back until the next one is sent. The reader in
 * and the stream wire are shared by the steps of one test, so wire is reset after each record is
 * taken. roundTrip sends a handshake before any application data.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

class RecordTest {

    // a ClientHello: TLS 1.2, a random, no session id, two suites, null compression
    private static final byte[] HELLO = new byte[4 + 2 + 32 + 1 + 2 + 4 + 2];
    static {
        // HELLO is 47 bytes, so its three-byte body length fits in the last byte: 47 - 4 = 43.
        HELLO[0] = 1;
        HELLO[3] = (byte) (HELLO.length - 4);
        HELLO[4] = 3;
        HELLO[5] = 3;
        for (int i = 0; i < 32; i++) {
            // The 32 random bytes occupy offsets 6 to 37 with the values 100 to 131. Offset 38,
            // the session id length, stays 0.
            HELLO[6 + i] = (byte) (i + 100);
        }
        // The tail fills offsets 39 to 46: a suite list length of 4, two suite ids, one
        // compression method, and that method, 0.
        byte[] tail = {0, 4, (byte) 0xC0, 0x2F, 0x00, (byte) 0x9C, 1, 0};
        System.arraycopy(tail, 0, HELLO, 39, tail.length);
    }

    private final SSLConnectionImpl conn = new SSLConnectionImpl();
    private final InputRecord in = new InputRecord(conn);
    private final ByteArrayOutputStream wire = new ByteArrayOutputStream();

    /**
     * A new AES-128 key for each round trip, shared by the writing box and the reading box.
     */
    private static SecretKey key() throws Exception {
        KeyGenerator kg = KeyGenerator.getInstance("AES");
        kg.init(128);
        return kg.generateKey();
    }

    /**
     * write buffers the data, encodeRecord applies the MAC and cipher, and sendRecord writes the
     * record to wire without holding it back.
     */
    private void send(OutputRecordBuffer rb, byte[] data, MacBase mac, CipherBox box) throws Exception {
        rb.write(data);
        rb.encodeRecord(mac, box);
        rb.sendRecord(wire, false, null);
    }

    // a handshake record, as a connection starts with; its bytes reach the cipher engine
    private ByteBuffer handshakeFirst() throws Exception {
        OutputRecordBuffer hs = new OutputRecordBuffer((byte) 22);
        CipherEngine engine = new CipherEngine();
        hs.setCipher(engine);
        send(hs, HELLO, TlsMac.instance, CipherBox.NULL);
        assertArrayEquals(HELLO, engine.toByteArray());
        ByteBuffer bb = ByteBuffer.wrap(wire.toByteArray());
        // The length is a 5-byte header plus the 47-byte body, 52 in all. readRecord then consumes
        // the whole buffer.
        assertEquals(5 + HELLO.length, in.recordLength(bb));
        assertEquals(0, in.readRecord(bb).remaining());
        // After decryption under the null cipher, the content type and the body come back
        // unchanged.
        in.decrypt(TlsMac.instance, CipherBox.NULL, null);
        assertEquals(22, in.contentType());
        assertArrayEquals(HELLO, in.readAllBytes());
        wire.reset();
        return bb;
    }

    private void roundTrip(ProtocolVersion v, CipherSuite.CipherSuiteParams params, MacBase wmac,
            MacBase rmac, int overhead) throws Exception {
        handshakeFirst();
        SecretKey key = key();
        // The IV is all zeros, of the length the parameters need. Both boxes use the same key and
        // IV, one to encrypt and one to decrypt.
        byte[] iv = new byte[params.ivLength];
        CipherBox wbox = new CipherBox(v, params, key, iv, true);
        CipherBox rbox = new CipherBox(v, params, key, iv, false);
        OutputRecordBuffer app = new OutputRecordBuffer((byte) 23);
        app.setVersion(v);
        // Three records in a row check that the writer and reader stay in step from one record to
        // the next. Each text is 17 bytes, for example 'record 0 of three'.
        for (int i = 0; i < 3; i++) {
            byte[] text = ("record " + i + " of three").getBytes(StandardCharsets.US_ASCII);
            send(app, text, wmac, wbox);
            ByteBuffer bb = ByteBuffer.wrap(wire.toByteArray());
            wire.reset();
            // The overhead gives the expected length. For GCM it is 5 + 17 + 24 = 46.
            assertEquals(5 + text.length + overhead, in.recordLength(bb));
            ByteBuffer plain = in.decrypt(rmac, rbox, in.readRecord(bb));
            // Only the plaintext region of the returned buffer is compared, taken through its
            // array offset, position and limit.
            assertArrayEquals(text, Arrays.copyOfRange(plain.array(), plain.arrayOffset() + plain.position(),
                    plain.arrayOffset() + plain.limit()));
        }
        // a changed byte of ciphertext: for CBC it turns the padding byte from 0 to 1
        send(app, "thirty-one bytes of record text!".substring(1).getBytes(StandardCharsets.US_ASCII), wmac, wbox);
        byte[] rec = wire.toByteArray();
        // The last 16 bytes are the final block, so this flips the last byte of the block before
        // it. Under CBC that flips the last plaintext byte, and padding of length 1 then no longer
        // matches the byte before it. Under GCM it is the last ciphertext byte, so the tag check
        // fails, and AEADBadTagException is a BadPaddingException.
        rec[rec.length - 17] ^= 1;
        ByteBuffer bb = in.readRecord(ByteBuffer.wrap(rec));
        assertThrows(BadPaddingException.class, () -> in.decrypt(rmac, rbox, bb));
    }

    @Test
    void gcmUnderTls12() throws Exception {
        // nonce and tag, no MAC
        roundTrip(ProtocolVersion.TLS12, CipherSuite.B_AES_128_GCM,
                new MacBase(ProtocolVersion.TLS12), new MacBase(ProtocolVersion.TLS12), 8 + 16);
    }

    @Test
    void cbcUnderTls11WithExplicitIv() throws Exception {
        // explicit IV, then 17 bytes of text and padding to 32: the null MAC adds nothing
        roundTrip(ProtocolVersion.TLS11, CipherSuite.B_AES_128, TlsMac.instance, TlsMac.instance, 16 + 15);
    }

    @Test
    void cbcUnderTls10() throws Exception {
        // TLS 1.0 CBC carries no explicit IV, so only the 15 bytes that pad 17 bytes to 32 are
        // added.
        roundTrip(ProtocolVersion.TLS10, CipherSuite.B_AES_128, TlsMac.instance, TlsMac.instance, 15);
    }

    @Test
    void recordLengthChecksTheFormat() throws Exception {
        // Four bytes cannot hold the 5-byte header, so the answer is -1 rather than an error.
        assertEquals(-1, in.recordLength(ByteBuffer.wrap(new byte[] {22, 3, 3, 0})));
        // A complete header with type 23 and length 1 is refused with SSLException, while a
        // handshake header of the same layout below is accepted.
        assertThrows(SSLException.class, () -> in.recordLength(ByteBuffer.wrap(new byte[] {23, 3, 3, 0, 1})));
        byte[] v2 = {(byte) 0x80, 0x2E, 1, 3, 1};
        // With the high bit set the header is read as SSLv2, and its length 0x2E plus the 2 header
        // bytes gives 48.
        assertEquals(0x2E + 2, in.recordLength(ByteBuffer.wrap(v2)));
        // The body length is big-endian: 5 + 0x0102 = 263.
        assertEquals(5 + 0x0102, in.recordLength(ByteBuffer.wrap(new byte[] {22, 3, 3, 1, 2})));
    }

    @Test
    void sslv2FormatHello() throws Exception {
        OutputRecordBuffer hs = new OutputRecordBuffer((byte) 22);
        CipherEngine engine = new CipherEngine();
        hs.setCipher(engine);
        // With SSL20_HELLO set, the ClientHello goes out in SSLv2 form instead of a TLS record.
        hs.setHelloVersion(ProtocolVersion.SSL20_HELLO);
        send(hs, HELLO, TlsMac.instance, CipherBox.NULL);
        byte[] v2 = wire.toByteArray();
        // The SSLv2 header is followed by a body of 47 bytes: 9 bytes of fixed fields with the
        // hello's version 3,3, a cipher spec length of 6, a session id length of 0 and a challenge
        // length of 32, then the two suites as three-byte specs with a leading 0.
        byte[] head = {(byte) 0x80, 9 + 6 + 32, 1, 3, 3, 0, 6, 0, 0, 0, 32,
            0, (byte) 0xC0, 0x2F, 0, 0x00, (byte) 0x9C};
        assertArrayEquals(head, Arrays.copyOf(v2, head.length));
        // The 32-byte random of HELLO becomes the challenge.
        assertArrayEquals(Arrays.copyOfRange(HELLO, 6, 38), Arrays.copyOfRange(v2, head.length, v2.length));
        // The cipher engine receives the SSLv2 message without its 2-byte length header.
        assertArrayEquals(Arrays.copyOfRange(v2, 2, v2.length), engine.toByteArray());

        ByteBuffer bb = ByteBuffer.wrap(v2);
        assertEquals(v2.length, in.recordLength(bb));
        in.readRecord(bb);
        in.decrypt(TlsMac.instance, CipherBox.NULL, null);
        // The reader turns the SSLv2-form hello back into exactly the TLS HELLO bytes.
        assertArrayEquals(HELLO, in.readAllBytes());
    }

    @Test
    void sslv20HelloIsAnsweredAndRefused() throws Exception {
        // An SSLv2 hello of 30 bytes with version 0,2, a 3-byte cipher spec list, no session id
        // and a 16-byte challenge.
        byte[] hello = new byte[2 + 9 + 3 + 16];
        hello[0] = (byte) 0x80;
        hello[1] = (byte) (hello.length - 2);
        hello[2] = 1;
        hello[4] = 2;
        hello[6] = 3;
        hello[10] = 16;
        // Before throwing, the reader queues a 5-byte reply on the connection's handshake output.
        assertThrows(SSLException.class, () -> in.readRecord(ByteBuffer.wrap(hello)));
        assertEquals(ByteBuffer.wrap(new byte[] {(byte) 0x80, 3, 0, 0, 1}), conn.handshakeOutput.records.poll());
        // write queues only the slice at offset 1 of length 2, and ByteBuffer equality compares
        // the remaining bytes.
        in.write(null, new byte[] {9, 1, 2}, 1, 2);
        assertEquals(ByteBuffer.wrap(new byte[] {1, 2}), conn.handshakeOutput.records.poll());
    }

    @Test
    void heldRecordGoesOutWithTheNext() throws Exception {
        OutputRecordBuffer alert = new OutputRecordBuffer((byte) 21);
        ByteArrayOutputStream held = new ByteArrayOutputStream();
        alert.write(new byte[] {1, 0});
        // With holding on, the record goes into held and nothing reaches wire.
        alert.sendRecord(wire, true, held);
        assertEquals(0, wire.size());
        byte[] first = held.toByteArray();
        alert.write(new byte[] {2, 40});
        // The next send with holding off writes the held record first, then the new one, and
        // leaves held empty.
        alert.sendRecord(wire, false, held);
        assertEquals(0, held.size());
        // Each record is 7 bytes: type 21, version 3,1 since setVersion was never called, a length
        // of 2 and the body.
        assertArrayEquals(new byte[] {21, 3, 1, 0, 2, 1, 0, 21, 3, 1, 0, 2, 2, 40}, wire.toByteArray());
        assertEquals(7, first.length);
    }
}
