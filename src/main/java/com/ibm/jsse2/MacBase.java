package com.ibm.jsse2;

/*
 * The sequence number and protocol version of one direction's records.
 */
class MacBase {

    private final ProtocolVersion version;
    private long sequenceNumber;

    MacBase() {
        this(ProtocolVersion.NONE);
    }

    MacBase(ProtocolVersion version) {
        this.version = version;
    }

    // sequence number, type, version and length of the next record; the number advances
    final byte[] buildHeader(byte type, int length) {
        byte[] header = new byte[13];
        long seq = sequenceNumber++;
        for (int i = 7; i >= 0; i--) {
            header[i] = (byte) seq;
            seq >>>= 8;
        }
        header[8] = type;
        header[9] = version.major;
        header[10] = version.minor;
        header[11] = (byte) (length >> 8);
        header[12] = (byte) length;
        return header;
    }
}
