/*
 * Runs the record layer end to end in memory: it builds protocol and suite lists from the
 * arguments or defaults, then makes AES-GCM write and read boxes for TLS 1.2 from one generated
 * key and a 4-byte fixed IV. It writes a plaintext handshake record and two encrypted
 * application-data records into one buffer, then reads them back and prints the decrypted text.
 * Each CipherBox builds its GCM additional data from the MacBase it is handed, so the writer's and
 * reader's sequence counters must advance in step.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/*
 * Uses the classes as their callers in com.ibm.jsse2 do.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String[] protocols = args.length > 0 ? args : new String[] {"TLSv1.2", "TLSv1"};
        ProtocolList list = new ProtocolList(protocols);
        System.out.println("protocols: " + list + ", default " + list.defaultVersion);

        CipherSuiteList suites = new CipherSuiteList(new String[] {
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_128_GCM_SHA256"});
        System.out.println("suites: " + suites + ", ECDH suite: " + suites.hasEcdhSuite());

        KeyGenerator kg = KeyGenerator.getInstance("AES");
        kg.init(128);
        SecretKey key = kg.generateKey();
        // In GCM mode CipherBox copies exactly 4 bytes of this array into the 12-byte nonce,
        // matching the ivLength of B_AES_128_GCM.
        byte[] iv = {1, 2, 3, 4};
        ProtocolVersion v = ProtocolVersion.TLS12;
        // A GCM box does not initialise its cipher here; each record's nonce does that later.
        CipherBox writeBox = new CipherBox(v, CipherSuite.B_AES_128_GCM, key, iv, true);
        CipherBox readBox = new CipherBox(v, CipherSuite.B_AES_128_GCM, key, iv, false);
        // Each direction has its own counter starting at 0, and each buildHeader call advances it
        // by one.
        MacBase writeSeq = new MacBase(v);
        MacBase readSeq = new MacBase(v);

        // a connection starts with a handshake record
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        OutputRecordBuffer hs = new OutputRecordBuffer((byte) 22);
        hs.setCipher(new CipherEngine());
        hs.write(new byte[] {20, 0, 0, 0});
        // CipherBox.NULL returns the length unchanged, so this first record goes out as plaintext.
        hs.encodeRecord(TlsMac.instance, CipherBox.NULL);
        hs.sendRecord(wire, false, null);
        OutputRecordBuffer app = new OutputRecordBuffer((byte) 23);
        app.setVersion(v);
        for (String text : new String[] {"Hello, ", "records!"}) {
            app.write(text.getBytes(StandardCharsets.UTF_8));
            app.encodeRecord(writeSeq, writeBox);
            app.sendRecord(wire, false, null);
        }

        InputRecord in = new InputRecord(new SSLConnectionImpl());
        ByteBuffer bytes = ByteBuffer.wrap(wire.toByteArray());
        // The first record is the unencrypted handshake record; it is read and skipped without
        // decrypting.
        in.recordLength(bytes);
        in.readRecord(bytes);
        StringBuilder got = new StringBuilder();
        while (bytes.hasRemaining()) {
            in.recordLength(bytes);
            // Each record after it is decrypted with readSeq, whose count must match the count
            // writeSeq reached when that record was written.
            ByteBuffer plain = in.decrypt(readSeq, readBox, in.readRecord(bytes));
            got.append(StandardCharsets.UTF_8.decode(plain));
        }
        System.out.println("records read: " + got);

        try {
            // The chain passed here is empty.
            RejectingTrustManager.INSTANCE.checkServerTrusted(new X509Certificate[0], "RSA");
        } catch (CertificateException e) {
            System.out.println("trust manager: chain refused");
        }
    }
}
