/*
 * Tests CipherSuiteList built from suite names, from handshake bytes and from the provider's
 * default and strong lists. It also checks ECDH detection and that reorder never loses a suite
 * under each value of the static Policy.suiteOrder. A last test checks that RsaPremasterSecret
 * refuses EC keys on both the client and the server path. The reorder test changes shared static
 * state, so it resets suiteOrder in a finally block.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLKeyException;

import org.junit.jupiter.api.Test;

class CipherSuiteListTest {

    private static final String GCM = "TLS_RSA_WITH_AES_128_GCM_SHA256";
    private static final String ECDHE = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";

    @Test
    void fromNames() {
        // A list built from names keeps them in the order given, not in priority order.
        CipherSuiteList list = new CipherSuiteList(new String[] {GCM, ECDHE});
        assertArrayEquals(new String[] {GCM, ECDHE}, list.getNames());
        // A null array and a name that matches no known suite are both refused with
        // IllegalArgumentException rather than skipped.
        assertThrows(IllegalArgumentException.class, () -> new CipherSuiteList((String[]) null));
        assertThrows(IllegalArgumentException.class, () -> new CipherSuiteList(new String[] {"TLS_NO_SUCH"}));
    }

    @Test
    void fromAndToHandshakeBytes() throws Exception {
        // The vector has a two-byte length of 6, followed by three two-byte ids. The first two map
        // to the ECDHE and GCM suites asserted below, and the third matches no suite.
        byte[] vector = {0, 6, (byte) 0xC0, 0x2F, 0x00, (byte) 0x9C, (byte) 0xFE, (byte) 0xFE};
        CipherSuiteList list = new CipherSuiteList(new HandshakeInStream(vector));
        List<CipherSuite> suites = new ArrayList<>(list.getSuites());
        assertEquals(ECDHE, suites.get(0).name);
        assertEquals(GCM, suites.get(1).name);
        // An unknown id is kept as an entry that carries only its id and reports itself
        // unavailable, so it is not dropped on parse.
        assertEquals(0xFEFE, suites.get(2).id);
        assertFalse(suites.get(2).isAvailable());
        HandshakeOutStream out = new HandshakeOutStream();
        list.writeTo(out);
        // writeTo reproduces the input bytes exactly, including the unknown id, so parsing and
        // writing round-trip.
        assertArrayEquals(vector, out.toByteArray());
        // A declared length of 3 cannot hold whole two-byte ids, so the parse fails with
        // SSLException.
        assertThrows(SSLException.class,
                () -> new CipherSuiteList(new HandshakeInStream(new byte[] {0, 3, (byte) 0xC0, 0x2F, 0})));
    }

    @Test
    void defaultAndStrongLists() {
        // The expected default list keeps only suites that are enabled, available and allowed,
        // sorted by descending priority. The sort is stable, so suites of equal priority keep
        // their allSuites order.
        List<CipherSuite> expected = CipherSuite.allSuites().stream()
                .filter(cs -> cs.enabled && cs.isAvailable() && CipherSuite.isAllowed(cs))
                .sorted(Comparator.comparingInt((CipherSuite cs) -> cs.priority).reversed())
                .collect(Collectors.toList());
        assertEquals(expected, new ArrayList<>(CipherSuiteList.getDefault().getSuites()));
        CipherSuiteList strong = CipherSuiteList.getStrong();
        // The strong list must be non-empty and strictly smaller than the default list, and every
        // suite in it has a priority of at least 300.
        assertTrue(strong.size() > 0 && strong.size() < expected.size());
        strong.getSuites().forEach(cs -> assertTrue(cs.priority >= 300));
        // The anonymous ECDH suite must appear in neither list.
        CipherSuite anon = CipherSuite.valueOf("TLS_ECDH_anon_WITH_AES_128_CBC_SHA");
        assertFalse(CipherSuiteList.getDefault().contains(anon));
        assertFalse(strong.contains(anon));
    }

    @Test
    void ecdhSuites() {
        // hasEcdhSuite is true when any suite uses ECDHE or ECDH key exchange. A list with only
        // RSA key exchange gives false.
        assertTrue(new CipherSuiteList(new String[] {GCM, ECDHE}).hasEcdhSuite());
        assertTrue(new CipherSuiteList(new String[] {"TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256"}).hasEcdhSuite());
        assertFalse(new CipherSuiteList(new String[] {GCM, "TLS_RSA_WITH_AES_128_CBC_SHA"}).hasEcdhSuite());
    }

    @Test
    void reorderKeepsEverySuite() {
        // A snapshot of the default list, reused as the input for each ordering.
        List<CipherSuite> before = new ArrayList<>(CipherSuiteList.getDefault().getSuites());
        try {
            for (int order = 0; order <= 2; order++) {
                // Policy.suiteOrder is static, so the finally block puts it back to 0 and later
                // tests see the default order.
                Policy.suiteOrder = order;
                CipherSuiteList list = new CipherSuiteList(new ArrayList<>(before));
                list.reorder();
                assertEquals(before.size(), list.size());
                assertTrue(list.getSuites().containsAll(before));
                // Only order 0 must leave the sequence unchanged. For orders 1 and 2 the test
                // checks only that the result is a permutation of the input.
                if (order == 0) {
                    assertEquals(before, new ArrayList<>(list.getSuites()));
                }
            }
        } finally {
            Policy.suiteOrder = 0;
        }
    }

    @Test
    void premasterSecretRefusesNonRsaKeys() throws Exception {
        // Both the constructor taking a public key and the one decoding an encrypted secret with a
        // private key must throw SSLKeyException for EC keys.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(256);
        java.security.KeyPair ec = kpg.generateKeyPair();
        SecureRandom random = new SecureRandom();
        ProtocolVersion v = ProtocolVersion.TLS12;
        assertThrows(SSLKeyException.class, () -> new RsaPremasterSecret(v, v, random, ec.getPublic()));
        assertThrows(SSLKeyException.class, () -> new RsaPremasterSecret(v, v, random,
                new HandshakeInStream(new byte[] {0, 2, 1, 2}), 4, ec.getPrivate()));
    }
}
