/*
 * Keeps a fixed registry of TLS cipher suites, filled once by the static block and indexed both by
 * name and by 16-bit wire id. A lookup by name rejects unknown names, while a lookup by id makes
 * up an unavailable placeholder. Each suite carries its key exchange, bulk cipher parameters,
 * enabled flag and priority, and compareTo sorts higher priority first. isAvailable asks the
 * installed JCE whether the cipher runs at its key length, and isAllowed applies the limited
 * policy's 128-bit cap.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/*
 * A TLS cipher suite: its registered name and id, key exchange and bulk cipher.
 */
final class CipherSuite implements Comparable<CipherSuite> {

    /**
     * K_NULL is the key exchange given to placeholders for unknown ids.
     */
    enum KeyExchange {
        K_NULL, K_RSA, K_ECDHE_ECDSA, K_ECDHE_RSA, K_ECDH_RSA, K_ECDH_ECDSA, K_ECDH_ANON
    }

    /*
     * Sizes of a bulk cipher or a MAC, in bytes; a cipher also names its JCE transformation.
     * For GCM, ivLength is the fixed (implicit) part of the nonce.
     */
    static final class CipherSuiteParams {
        /**
         * This is null for the MAC entries and for B_NULL; isAvailable then reports the suite as
         * available without asking the JCE.
         */
        final String transformation;
        final int keyLength;
        /**
         * 16 is the AES block for CBC; 4 is the fixed GCM nonce part.
         */
        final int ivLength;
        final int tagLength;

        CipherSuiteParams(String transformation, int keyLength, int ivLength, int tagLength) {
            this.transformation = transformation;
            this.keyLength = keyLength;
            this.ivLength = ivLength;
            this.tagLength = tagLength;
        }
    }

    /**
     * For these MAC entries, keyLength and tagLength are both the digest size in bytes, for
     * example 20 for SHA-1.
     */
    static final CipherSuiteParams M_NULL = new CipherSuiteParams(null, 0, 0, 0);
    static final CipherSuiteParams M_MD5 = new CipherSuiteParams(null, 16, 0, 16);
    static final CipherSuiteParams M_SHA = new CipherSuiteParams(null, 20, 0, 20);
    static final CipherSuiteParams M_SHA256 = new CipherSuiteParams(null, 32, 0, 32);
    static final CipherSuiteParams M_SHA384 = new CipherSuiteParams(null, 48, 0, 48);

    /**
     * With keyLength 0, a suite using B_NULL also passes isAllowed under a limited policy.
     */
    static final CipherSuiteParams B_NULL = new CipherSuiteParams(null, 0, 0, 0);
    static final CipherSuiteParams B_AES_128 = new CipherSuiteParams("AES/CBC/NoPadding", 16, 16, 0);
    static final CipherSuiteParams B_AES_256 = new CipherSuiteParams("AES/CBC/NoPadding", 32, 16, 0);
    static final CipherSuiteParams B_AES_128_GCM = new CipherSuiteParams("AES/GCM/NoPadding", 16, 4, 16);
    static final CipherSuiteParams B_AES_256_GCM = new CipherSuiteParams("AES/GCM/NoPadding", 32, 4, 16);

    /**
     * Insertion order is kept, so allSuites lists the suites as the static block adds them, which
     * is highest priority first.
     */
    private static final Map<String, CipherSuite> byName = new LinkedHashMap<>();
    private static final Map<Integer, CipherSuite> byId = new LinkedHashMap<>();

    static {
        // The arguments are name, wire id, key exchange, bulk cipher, enabled and priority; a
        // repeated name or id would replace the earlier entry in that map.
        add("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", 0xC02C, KeyExchange.K_ECDHE_ECDSA, B_AES_256_GCM, true, 420);
        add("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", 0xC02B, KeyExchange.K_ECDHE_ECDSA, B_AES_128_GCM, true, 410);
        add("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", 0xC030, KeyExchange.K_ECDHE_RSA, B_AES_256_GCM, true, 400);
        add("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", 0xC02F, KeyExchange.K_ECDHE_RSA, B_AES_128_GCM, true, 390);
        add("TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256", 0xC02D, KeyExchange.K_ECDH_ECDSA, B_AES_128_GCM, true, 330);
        add("TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256", 0xC031, KeyExchange.K_ECDH_RSA, B_AES_128_GCM, true, 320);
        add("TLS_RSA_WITH_AES_256_GCM_SHA384", 0x009D, KeyExchange.K_RSA, B_AES_256_GCM, true, 310);
        add("TLS_RSA_WITH_AES_128_GCM_SHA256", 0x009C, KeyExchange.K_RSA, B_AES_128_GCM, true, 300);
        add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", 0xC013, KeyExchange.K_ECDHE_RSA, B_AES_128, true, 250);
        add("TLS_RSA_WITH_AES_256_CBC_SHA256", 0x003D, KeyExchange.K_RSA, B_AES_256, true, 220);
        add("TLS_RSA_WITH_AES_128_CBC_SHA256", 0x003C, KeyExchange.K_RSA, B_AES_128, true, 210);
        add("TLS_RSA_WITH_AES_256_CBC_SHA", 0x0035, KeyExchange.K_RSA, B_AES_256, true, 200);
        add("TLS_RSA_WITH_AES_128_CBC_SHA", 0x002F, KeyExchange.K_RSA, B_AES_128, true, 190);
        // The anonymous suite and the null-cipher suite are registered disabled and at the lowest
        // priorities.
        add("TLS_ECDH_anon_WITH_AES_128_CBC_SHA", 0xC018, KeyExchange.K_ECDH_ANON, B_AES_128, false, 20);
        add("TLS_RSA_WITH_NULL_SHA256", 0x003B, KeyExchange.K_RSA, B_NULL, false, 10);
    }

    final String name;
    final int id;
    final KeyExchange keyExchange;
    final CipherSuiteParams cipher;
    final boolean enabled;
    final int priority;

    /**
     * Only add and valueOf(byte, byte) create suites.
     */
    private CipherSuite(String name, int id, KeyExchange keyExchange, CipherSuiteParams cipher,
            boolean enabled, int priority) {
        this.name = name;
        this.id = id;
        this.keyExchange = keyExchange;
        this.cipher = cipher;
        this.enabled = enabled;
        this.priority = priority;
    }

    private static void add(String name, int id, KeyExchange kx, CipherSuiteParams cipher,
            boolean enabled, int priority) {
        CipherSuite cs = new CipherSuite(name, id, kx, cipher, enabled, priority);
        byName.put(name, cs);
        byId.put(id, cs);
    }

    // whether this JDK can run the suite's cipher at its key length
    boolean isAvailable() {
        // Only placeholders for unknown ids have no cipher.
        if (cipher == null) {
            return false;
        }
        if (cipher.transformation == null) {
            return true;
        }
        try {
            // getInstance throws when no provider offers the transformation. The allowed length is
            // in bits, so an AES-256 suite needs 256 and fails under a policy capping at 128.
            Cipher.getInstance(cipher.transformation);
            return Cipher.getMaxAllowedKeyLength(cipher.transformation) >= cipher.keyLength * 8;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            return false;
        }
    }

    // a limited policy allows no key longer than 128 bits
    static boolean isAllowed(CipherSuite cs) {
        // keyLength is in bytes, so 16 means 128 bits; a placeholder with no cipher is refused
        // under a limited policy but allowed otherwise.
        return !Policy.isLimited() || (cs.cipher != null && cs.cipher.keyLength <= 16);
    }

    static CipherSuite valueOf(String name) {
        // A null name fails with the same exception as an unknown one.
        CipherSuite cs = (name == null) ? null : byName.get(name);
        if (cs == null) {
            throw new IllegalArgumentException("Unsupported cipher suite: " + name);
        }
        return cs;
    }

    // any id gives a suite; an unknown one is not available
    static CipherSuite valueOf(byte id1, byte id2) {
        // Masking stops sign extension: the bytes 0xC0 and 0x2F give 0xC02F, which is
        // TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256.
        int id = ((id1 & 0xFF) << 8) | (id2 & 0xFF);
        CipherSuite cs = byId.get(id);
        if (cs == null) {
            // A placeholder is named like "Unknown 0x12:0x34" and is not stored, so each call
            // makes a new object; its null cipher makes isAvailable false.
            cs = new CipherSuite(String.format("Unknown 0x%02X:0x%02X", id1 & 0xFF, id2 & 0xFF),
                    id, KeyExchange.K_NULL, null, false, 0);
        }
        return cs;
    }

    static Collection<CipherSuite> allSuites() {
        // The result is a copy, so callers cannot change the registry through it.
        return new ArrayList<>(byName.values());
    }

    // higher priority first
    @Override
    public int compareTo(CipherSuite other) {
        // The operands are swapped to sort descending: priority 420 comes before 410.
        return Integer.compare(other.priority, priority);
    }

    @Override
    public String toString() {
        return name;
    }
}
