package com.ibm.jsse2;

/*
 * The provider's switches read by the protocol lists; off unless set.
 */
final class IBMJSSEProvider2 {

    // SSLv3 is kept in the protocol lists, and added whenever a name that
    // stands for it is asked for
    static boolean ssl3Enabled;

    private IBMJSSEProvider2() {
    }
}
