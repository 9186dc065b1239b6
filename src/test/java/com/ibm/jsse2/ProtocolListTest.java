/*
 * Tests ProtocolList: parsing version names, the minimum, default and maximum versions,
 * floorVersion and sameAs. It also covers the lists chosen by policy, and refusal of names under
 * each Policy setting and the SSLv3 flag. The tests change the static fields Policy.limited, mode
 * and level and IBMJSSEProvider2.ssl3Enabled, so restore resets them after every test. A last test
 * checks that RejectingTrustManager refuses every chain.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.X509ExtendedTrustManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProtocolListTest {

    /**
     * This runs before any test changes Policy, so the all-versions list is first obtained under
     * default settings. policyListsUnderFullStrength expects selectFor to return that same
     * instance.
     */
    @BeforeAll
    static void loadUnderDefaultPolicy() {
        ProtocolList.getAllVersions();
    }

    /**
     * Without this reset, a setting left by one test would change which names later tests accept,
     * and results would depend on test order.
     */
    @AfterEach
    void restore() {
        IBMJSSEProvider2.ssl3Enabled = false;
        Policy.limited = false;
        Policy.mode = 0;
        Policy.level = 0;
    }

    @Test
    void listFromNames() {
        // Versions come back in ascending order whatever the input order. Here the default version
        // equals the minimum version, TLSv1.
        ProtocolList list = new ProtocolList(new String[] {"TLSv1.2", "TLSv1"});
        assertEquals(List.of(ProtocolVersion.TLSv1, ProtocolVersion.TLSv1_2), List.copyOf(list.getVersions()));
        assertSame(ProtocolVersion.TLSv1, list.minVersion);
        assertSame(ProtocolVersion.TLSv1, list.defaultVersion);
        assertSame(ProtocolVersion.TLSv1_2, list.maxVersion);
        assertArrayEquals(new String[] {"TLSv1", "TLSv1.2"}, list.getProtocolNames());
        // floorVersion gives the highest listed version not above its argument. TLSv1.1 falls to
        // TLSv1, and SSLv3, which is below every entry, gives null.
        assertSame(ProtocolVersion.TLSv1, list.floorVersion(ProtocolVersion.TLSv1_1));
        assertSame(ProtocolVersion.TLSv1_2, list.floorVersion(ProtocolVersion.TLSv1_2));
        assertNull(list.floorVersion(ProtocolVersion.SSLv3));
        assertFalse(list.contains(ProtocolVersion.TLSv1_1));
        assertFalse(list.contains(ProtocolVersion.NULL));
        // sameAs compares the sets of versions, so the same names in another order match, while a
        // subset does not.
        assertTrue(list.sameAs(new ProtocolList(new String[] {"TLSv1", "TLSv1.2"})));
        assertFalse(list.sameAs(new ProtocolList(new String[] {"TLSv1"})));
        // A duplicate name in different case, tlsv1.2, collapses into the single TLSv1.2 entry.
        assertEquals(List.of(ProtocolVersion.TLSv1, ProtocolVersion.TLSv1_2),
                List.copyOf(new ProtocolList(new String[] {"TLSv1.2", "tlsv1.2", "TLSv1"}).getVersions()));
    }

    @Test
    void policyListsUnderFullStrength() {
        ProtocolList all = ProtocolList.getAllVersions();
        // Under default policy with ssl3Enabled false, the full list runs from TLSv1 to TLSv1.2
        // without SSLv3.
        assertArrayEquals(new String[] {"TLSv1", "TLSv1.1", "TLSv1.2"}, all.getProtocolNames());
        assertSame(all, ProtocolList.selectFor(true));
        assertTrue(ProtocolList.sameAsSelected(all, true));
        assertTrue(ProtocolList.sameAsSelected(all, false));
        // A list holding only TLSv1 differs from the selected list.
        assertFalse(ProtocolList.sameAsSelected(new ProtocolList(new String[] {"TLSv1"}), false));
        // filterSupported drops an unknown name instead of throwing. When nothing is left, the
        // resulting list has maxVersion NONE.
        assertArrayEquals(new String[] {"TLSv1.2"}, ProtocolList.filterSupported(new String[] {"TLSv1.2", "TLSv9"}));
        assertSame(ProtocolVersion.NONE,
                new ProtocolList(ProtocolList.filterSupported(new String[] {"TLSv9"})).maxVersion);
    }

    @Test
    void badNamesAreRefused() {
        // A null array, a null element and an unknown name are each refused.
        assertThrows(IllegalArgumentException.class, () -> new ProtocolList((String[]) null));
        assertThrows(IllegalArgumentException.class, () -> new ProtocolList(new String[] {"TLSv1", null}));
        assertThrows(IllegalArgumentException.class, () -> new ProtocolList(new String[] {"TLSv9"}));
    }

    @Test
    void sslv3DroppedUnlessEnabled() {
        // SSLv3 is silently dropped while another version remains. A list of only SSLv3 is refused
        // because nothing would be left.
        ProtocolList list = new ProtocolList(new String[] {"SSLv3", "TLSv1"});
        assertEquals(List.of(ProtocolVersion.TLSv1), List.copyOf(list.getVersions()));
        assertThrows(IllegalArgumentException.class, () -> new ProtocolList(new String[] {"SSLv3"}));
        IBMJSSEProvider2.ssl3Enabled = true;
        assertSame(ProtocolVersion.SSLv3, new ProtocolList(new String[] {"SSLv3", "TLSv1"}).minVersion);
    }

    @Test
    void policyBranchesRefuseVersions() {
        // Each branch sets one restriction and undoes the previous one before the next check.
        // Limited refuses TLSv1.2, level 1 refuses TLSv1, mode 1 refuses TLSv1.1, and mode 2
        // refuses SSLv3 even with ssl3Enabled true.
        Policy.limited = true;
        assertRefusedAndKept("TLSv1.2", "TLSv1");
        Policy.limited = false;
        Policy.level = 1;
        assertRefusedAndKept("TLSv1", "TLSv1.2");
        Policy.level = 0;
        Policy.mode = 1;
        assertRefusedAndKept("TLSv1.1", "TLSv1.2");
        Policy.mode = 2;
        IBMJSSEProvider2.ssl3Enabled = true;
        assertRefusedAndKept("SSLv3", "TLSv1.1");
    }

    /**
     * The refused name alone must throw, while the kept name alone must still build a list whose
     * maxVersion is that version.
     */
    private static void assertRefusedAndKept(String refused, String kept) {
        assertThrows(IllegalArgumentException.class, () -> new ProtocolList(new String[] {refused}));
        assertSame(ProtocolVersion.fromName(kept), new ProtocolList(new String[] {kept}).maxVersion);
    }

    @Test
    void trustManagerRefusesEveryChain() {
        // Every checkClientTrusted and checkServerTrusted overload must throw, even for an empty
        // chain and null socket or engine, and there are no accepted issuers.
        X509ExtendedTrustManager tm = (X509ExtendedTrustManager) RejectingTrustManager.INSTANCE;
        X509Certificate[] chain = new X509Certificate[0];
        assertThrows(CertificateException.class, () -> tm.checkClientTrusted(chain, "RSA"));
        assertThrows(CertificateException.class, () -> tm.checkServerTrusted(chain, "RSA"));
        assertThrows(CertificateException.class, () -> tm.checkClientTrusted(chain, "RSA", (java.net.Socket) null));
        assertThrows(CertificateException.class, () -> tm.checkServerTrusted(chain, "RSA", (java.net.Socket) null));
        assertThrows(CertificateException.class, () -> tm.checkClientTrusted(chain, "RSA", (javax.net.ssl.SSLEngine) null));
        assertThrows(CertificateException.class, () -> tm.checkServerTrusted(chain, "RSA", (javax.net.ssl.SSLEngine) null));
        assertEquals(0, tm.getAcceptedIssuers().length);
    }
}
