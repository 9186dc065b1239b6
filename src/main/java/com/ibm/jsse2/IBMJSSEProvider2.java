package com.ibm.jsse2;

/*
 * The provider's switches read by the protocol lists; both off unless set.
 */
final class IBMJSSEProvider2 {

    // SSLv3 is added whenever a name that stands for it is asked for
    static boolean ssl3Enabled;

    // SSLv3 is dropped from the protocol lists
    static boolean verboseLogging;

    private IBMJSSEProvider2() {
    }
}
