/*
 * Holds an ordered list of cipher suites for a handshake, built from a caller's list, a single
 * suite, an array of names, or the two-byte identifiers read from a handshake stream, and written
 * back in that same two-byte form by writeTo. Shared default and strong lists are built lazily by
 * filtering every known suite by enabled flag, priority floor, availability, policy and
 * key-agreement constraints, then sorting. hasEcdhSuite and getNames compute their answer on the
 * first call and cache it in the instance.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;

import javax.net.ssl.SSLException;

final class CipherSuiteList {

    private ArrayList<CipherSuite> suites;
    private volatile Boolean hasEcdhSuite;
    private String[] suiteNames;

    /**
     * Wraps the given list directly without copying, so later changes made by the caller show
     * through this object.
     */
    CipherSuiteList(ArrayList<CipherSuite> enabledSuites) {
        suites = enabledSuites;
    }

    /**
     * Rejects a suite that CipherSuite.isAllowed refuses; otherwise builds a one-element list.
     */
    CipherSuiteList(CipherSuite cs) {
        if (CipherSuite.isAllowed(cs) == false) {
            throw new IllegalArgumentException(s[4] +
                    cs.toString() + s[5]);
        }
        suites = new ArrayList<CipherSuite>(1);
        suites.add(cs);
    }

    /**
     * Converts each name through CipherSuite.valueOf in array order; the first unavailable suite
     * stops construction with an IllegalArgumentException, whose message gains an extra note when
     * Policy reports restricted or strict mode, and touch() runs once just before that exception.
     */
    CipherSuiteList(String[] names) {
        if (names == null) {
            throw new IllegalArgumentException(s[8]);
        }
        suites = new ArrayList<CipherSuite>(names.length);
        boolean touched = false;
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            CipherSuite suite = CipherSuite.valueOf(name);
            if ((suite.isAvailable() == false) &&
                    (touched == false)) {
                touch();
                touched = true;
            }
            if (suite.isAvailable() == false) {
                String state = "";
                if (Policy.isRestricted() ||
                        Policy.isStrict()) {
                    state = s[6];
                }
                throw new IllegalArgumentException(s[9] +
                        name + s[7] + state);
            }
            suites.add(suite);
        }
    }

    CipherSuiteList(HandshakeInStream in) throws IOException {
        byte[] b = in.getBytes16();
        // Each suite takes exactly two bytes, so an odd length cannot be a whole list; for example
        // 6 bytes yield 3 suites, while 7 bytes are refused.
        if ((b.length & 1) != 0) {
            throw new SSLException(s[10]);
        }
        suites = new ArrayList<CipherSuite>(b.length >> 1);
        for (int i = 0; i < b.length; i += 2) {
            // Byte i is the high byte and i+1 the low byte of the identifier, the same layout
            // writeTo produces.
            CipherSuite suite = CipherSuite.valueOf(b[i], b[i+1]);
            suites.add(suite);
        }
    }

    boolean contains(CipherSuite cs) {
        return suites.contains(cs);
    }

    /**
     * Scans the list once and stores the answer in the volatile field, so later calls return the
     * cached value; the answer is true as soon as any suite uses one of the five elliptic-curve
     * Diffie-Hellman key exchanges listed below.
     */
    boolean hasEcdhSuite() {
        if (hasEcdhSuite == null) {
            for (CipherSuite suite : suites) {
                switch (suite.keyExchange) {
                case K_ECDHE_ECDSA:
                case K_ECDHE_RSA:
                case K_ECDH_RSA:
                case K_ECDH_ECDSA:
                case K_ECDH_ANON:
                    hasEcdhSuite = true;
                    return true;
                }
            }
            hasEcdhSuite = false;
        }
        return hasEcdhSuite;
    }

    Iterator<CipherSuite> iterator() {
        return suites.iterator();
    }

    /**
     * Returns the live backing list, not a copy, so callers can see and alter this object's
     * contents.
     */
    Collection<CipherSuite> getSuites() {
        return suites;
    }

    int size() {
        return suites.size();
    }

    /**
     * Builds the name array once under the instance lock and hands out a clone on each call, so
     * callers cannot alter the cached array.
     */
    synchronized String[] getNames() {
        if (suiteNames == null) {
            suiteNames = new String[suites.size()];
            int i = 0;
            for (CipherSuite suite : suites) {
                suiteNames[i++] = suite.name;
            }
        }
        return suiteNames.clone();
    }

    @Override
    public String toString() {
        return suites.toString();
    }

    /**
     * Writes each 16-bit id big-endian, e.g. id 0x002F becomes bytes 0x00 then 0x2F, and
     * putBytes16 prefixes the whole array with its two-byte length.
     */
    void writeTo(HandshakeOutStream out) throws IOException {
        byte[] b = new byte[suites.size() * 2];
        int i = 0;
        for (CipherSuite suite : suites) {
            b[i  ] = (byte)(suite.id >> 8);
            b[i+1] = (byte)(suite.id);
            i += 2;
        }
        out.putBytes16(b);
    }

    private static AlgorithmConstraints constraints =
        new NoConstraints(null);
    static synchronized void touch() {
    }

    /**
     * Keeps a suite only if it passes every one of the checks below, then sorts with CipherSuite's
     * natural ordering.
     */
    private static CipherSuiteList buildSuites(int minPriority) {
        ArrayList<CipherSuite> list = new ArrayList<CipherSuite>();
        for (CipherSuite suite : CipherSuite.allSuites()) {
            if (suite.enabled &&
                    (suite.priority >= minPriority) &&
                    suite.isAvailable() &&
                    CipherSuite.isAllowed(suite) &&
                    constraints.permits(
                    EnumSet.of(CryptoPrimitive.KEY_AGREEMENT),
                    suite.name, null)) {
                list.add(suite);
            }
        }
        Collections.sort(list);
        return new CipherSuiteList(list);
    }

    private static CipherSuiteList defaultSuites;
    /**
     * Built once under the class lock with priority floor 1; later calls return the same shared
     * instance.
     */
    static synchronized CipherSuiteList getDefault() {
        if (defaultSuites == null) {
            defaultSuites = buildSuites(1);
        }
        return defaultSuites;
    }

    private static CipherSuiteList strongSuites;
    /**
     * Same as getDefault but with floor 300, so only suites whose priority is at least 300 are
     * kept.
     */
    static synchronized CipherSuiteList getStrong() {
        if (strongSuites == null) {
            strongSuites = buildSuites(300);
        }
        return strongSuites;
    }

    /**
     * Promotes at most two suites, matched case-insensitively by name, to the front according to
     * Policy.suiteOrder, keeping all the rest in their prior relative order.
     */
    void reorder() {
        CipherSuite cs;
        ArrayList<CipherSuite> tempSuites =
            new ArrayList<CipherSuite>(suites);
        ArrayList<CipherSuite> reordered = new ArrayList<CipherSuite>();
        int j = 0;
        int secondIndex = -1;
        int otherIndex = -1;
        int firstIndex = -1;
        int remainingIndex = -1;

        // Ordering mode 0 leaves the list untouched
        if (Policy.suiteOrder == 0) return;

       // Find the positions of the suites that are moved to the front
       for (int i = 0; i < tempSuites.size(); i++) {
           cs = tempSuites.get(i);
           if(cs.toString().equalsIgnoreCase(s[3])) secondIndex = i;
           else if(cs.toString().equalsIgnoreCase(s[1])) otherIndex = i;
           else if(cs.toString().equalsIgnoreCase(s[2])) firstIndex = i;
           else if(cs.toString().equalsIgnoreCase(s[0])) remainingIndex = i;
       }
       // Mode 1 puts the firstIndex suite ahead of the secondIndex suite; mode 2 promotes only the
       // secondIndex suite; any other nonzero mode promotes nothing and the order stays the same.
       if (Policy.suiteOrder == 1) {
           if (firstIndex != -1) {
               cs = tempSuites.get(firstIndex);
               reordered.add(j++, cs);
           }
           if (secondIndex != -1) {
               cs = tempSuites.get(secondIndex);
               reordered.add(j++, cs);
           }
       } else if ((Policy.suiteOrder == 2) && secondIndex != -1) {
           cs = tempSuites.get(secondIndex);
           reordered.add(j++, cs);
       }
       // the other suites follow in their former order
       for (CipherSuite other : tempSuites) {
           // contains uses equals, so each suite appears once; e.g. [A, B, C] with C promoted
           // gives [C, A, B].
           if (!reordered.contains(other)) reordered.add(other);
       }
       // Replaces the list reference rather than editing in place, so an iterator or getSuites
       // result obtained earlier keeps the old order.
       suites = reordered;
   }

    private static final String[] s = {
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode("") };

    // Strings are stored masked with a repeating five-value XOR key
    private static String decode(String encoded) {
	// Works character by character, so the length is unchanged, and interns the result so equal
	// strings share one instance.
	char[] chars = encoded.toCharArray();
	for (int i = 0; i < chars.length; i++) {
	    int mask;
	    switch (i % 5) {
	    case 0:
		mask = 124; break;
	    case 1:
		mask = 15; break;
	    case 2:
		mask = 6; break;
	    case 3:
		mask = 53; break;
	    default:
		mask = 41; break;
	    }
	    chars[i] ^= mask;
	}
	return (new String(chars)).intern();
    }
}
