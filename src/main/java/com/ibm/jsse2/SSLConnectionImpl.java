package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/*
 * The connection a record reader belongs to: what goes to the peer queues in handshakeOutput.
 */
final class SSLConnectionImpl {

    final RecordQueue handshakeOutput = new RecordQueue();

    // records waiting to be sent to the peer, in order
    static final class RecordQueue {
        final ArrayDeque<ByteBuffer> records = new ArrayDeque<>();

        void writeRecord(ByteBuffer bb) {
            records.add(bb);
        }
    }
}
