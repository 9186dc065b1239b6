package com.ibm.jsse2;

import java.util.Locale;

/*
 * Tracing, switched on by the javax.net.debug system property
 * ("all", or a list of the options to trace).
 */
final class Debug {

    private static final String args =
        System.getProperty("javax.net.debug", "").toLowerCase(Locale.ENGLISH);

    private Debug() {
    }

    // a Debug object while the option is traced, else null
    static Debug getInstance(String option) {
        return isOn(option) ? new Debug() : null;
    }

    static boolean isOn(String option) {
        if (args.isEmpty()) {
            return false;
        }
        return args.contains("all") || args.contains(option.toLowerCase(Locale.ENGLISH));
    }
}
