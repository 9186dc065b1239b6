package com.ibm.jsse2;

/*
 * A buffer that makes and sends TLS records.
 */
interface RecordLayer {
}
