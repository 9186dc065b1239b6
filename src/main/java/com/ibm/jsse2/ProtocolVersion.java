/*
 * Represents SSL/TLS versions as shared constants plus freshly made instances for unknown wire
 * values. valueOf maps the two header bytes to a known constant when one matches, and otherwise
 * builds a new one named by its decimal bytes. fromName matches the same known list
 * case-insensitively and throws otherwise. Versions order by their 16-bit number, so SSLv3 sorts
 * below TLSv1.
 */
package com.ibm.jsse2;

/*
 * An SSL/TLS protocol version: its name and its number, major byte first.
 */
final class ProtocolVersion implements Comparable<ProtocolVersion> {

    /**
     * NONE is left out of KNOWN, so neither lookup ever returns it; its major and minor bytes are
     * both 0xFF.
     */
    static final ProtocolVersion NONE = new ProtocolVersion(-1, "NONE");
    static final ProtocolVersion NULL = new ProtocolVersion(0x0000, "NULL");
    static final ProtocolVersion SSL20_HELLO = new ProtocolVersion(0x0002, "SSLv2Hello");
    static final ProtocolVersion SSLv3 = new ProtocolVersion(0x0300, "SSLv3");
    static final ProtocolVersion TLSv1 = new ProtocolVersion(0x0301, "TLSv1");
    static final ProtocolVersion TLSv1_1 = new ProtocolVersion(0x0302, "TLSv1.1");
    static final ProtocolVersion TLSv1_2 = new ProtocolVersion(0x0303, "TLSv1.2");

    // the same versions under their other names
    static final ProtocolVersion TLS10 = TLSv1;
    static final ProtocolVersion TLS11 = TLSv1_1;
    static final ProtocolVersion TLS12 = TLSv1_2;

    // version of the records before one is negotiated, and the highest one a hello offers
    static final ProtocolVersion DEFAULT = TLSv1;
    static final ProtocolVersion DEFAULT_HELLO = TLSv1_2;

    private static final ProtocolVersion[] KNOWN = {
        NULL, SSL20_HELLO, SSLv3, TLSv1, TLSv1_1, TLSv1_2
    };

    final String name;
    // version and value are the same number
    final int version;
    final int value;
    final byte major;
    final byte minor;

    private ProtocolVersion(int version, String name) {
        this.name = name;
        this.version = version;
        this.value = version;
        // For 0x0303 both major and minor are 3.
        this.major = (byte) (version >>> 8);
        this.minor = (byte) version;
    }

    static ProtocolVersion valueOf(byte major, byte minor) {
        int v = ((major & 0xFF) << 8) | (minor & 0xFF);
        for (ProtocolVersion pv : KNOWN) {
            if (pv.version == v) {
                return pv;
            }
        }
        // For example, bytes 3 and 4 give "Unknown-3.4"; each call makes a new object, so two such
        // results are never the same reference.
        return new ProtocolVersion(v, "Unknown-" + (major & 0xFF) + "." + (minor & 0xFF));
    }

    static ProtocolVersion fromName(String name) {
        for (ProtocolVersion pv : KNOWN) {
            if (pv.name.equalsIgnoreCase(name)) {
                return pv;
            }
        }
        throw new IllegalArgumentException("Unsupported protocol: " + name);
    }

    @Override
    public int compareTo(ProtocolVersion other) {
        // SSLv2Hello, at 0x0002, sorts below SSLv3.
        return Integer.compare(version, other.version);
    }

    @Override
    public String toString() {
        return name;
    }
}
