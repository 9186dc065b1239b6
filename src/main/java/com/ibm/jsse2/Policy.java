package com.ibm.jsse2;

/*
 * The provider's configured policy: full strength, mode 0, level 0 and
 * suite order 0 unless the configuring code sets them.
 */
final class Policy {

    static boolean limited;
    static int mode;
    static int level;
    static boolean restricted;
    static boolean strict;
    static int suiteOrder;

    private Policy() {
    }

    static boolean isLimited() {
        return limited;
    }

    static int getMode() {
        return mode;
    }

    static int getLevel() {
        return level;
    }

    static boolean isRestricted() {
        return restricted;
    }

    static boolean isStrict() {
        return strict;
    }
}
