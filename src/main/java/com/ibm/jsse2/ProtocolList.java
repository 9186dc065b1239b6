/*
 * Builds and holds ordered sets of SSL/TLS protocol versions. The static initializer first fills
 * protocolNames, either from a system property (whose names are validated, with any failure stored
 * in initError) or from defaults chosen by Policy. It then builds the shared allVersions,
 * preferredVersions and fallbackVersions lists for the active Policy branch, filtering the
 * fallback list through protocolNames. Each instance is built by parseVersions, which runs
 * normalizeNames and then toVersions; the constructor then sorts the result and fixes min, max and
 * default. The static accessors hand out the shared lists, and instance methods query a list's
 * sorted versions.
 */
package com.ibm.jsse2;

import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

import sun.security.action.GetPropertyAction;

/**
 * This class represents a list of SSL/TLS protocol versions.
 */
final class ProtocolList {

    // all protocol versions allowed by the policy
    private static ProtocolList allVersions;

    // accepted version for TLS fallback, limited to the supported protocol names
    private static ProtocolList fallbackVersions;

    // the protocols that are on by default
    private static ProtocolList preferredVersions;

    // the protocols
    final private ArrayList<ProtocolVersion> versions;

    // the min and max version
    final ProtocolVersion minVersion;
    final ProtocolVersion maxVersion;

    // default protocol version, the lowest version in the list
    final ProtocolVersion defaultVersion;

    /**
     * Null when Debug.getInstance returns null; every debug print in this class checks it before
     * calling Debug.isOn.
     */
    final static Debug debug;

    // set when the supported protocols were taken from the system property
    private static boolean verified;

    // names of the supported protocols
    private static ArrayList<String> protocolNames;

    // error found while reading the system property, thrown by every constructor
    private static IllegalArgumentException initError;

    // decoded message and key strings
    private static final String[] strings;

    static {
        // Built once, before any other static state, because message and key lookups across the
        // class use these fixed indices, so the entry order must not change.
        strings = new String[] {
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars(""))
        };
        debug = Debug.getInstance(decodeString(xorChars("")));
        verified = false;
        protocolNames = new ArrayList<String>();
        initError = null;

        // The property is read only when the key string at index 23 is non-empty; otherwise val
        // stays null and the default branch below runs. doPrivileged lets the read work under a
        // security manager.
        String val = strings[23].isEmpty() ? null : AccessController
            .doPrivileged(new GetPropertyAction(strings[23]));

        if (debug != null
                && Debug.isOn(decodeString(xorChars("")))) {
            System.out.println(decodeString(xorChars("")) + val);
        }

        // With no property value, defaults are used: only TLSv1 under a limited policy, otherwise
        // SSLv3 through TLSv1_2. verified stays false on this path.
        if ((val == null) || (val.length() == 0)) {
            if (Policy.isLimited()) {
                protocolNames.add(ProtocolVersion.TLSv1.name);
            } else {
                protocolNames.add(ProtocolVersion.SSLv3.name);
                protocolNames.add(ProtocolVersion.TLSv1.name);
                protocolNames.add(ProtocolVersion.TLSv1_1.name);
                protocolNames.add(ProtocolVersion.TLSv1_2.name);
            }
        } else {
            // A value wrapped in double quotes has them stripped, so a quoted list is parsed the
            // same as an unquoted one.
            if ((val.charAt(0) == '"')
                    && (val.charAt(val.length() - 1) == '"')) {
                val = val.substring(1, val.length() - 1);
            }

            String[] requestedProtocols = val.split("");
            for (int i = 0; i < requestedProtocols.length; i++) {
                // make sure there's no surrounding whitespace
                requestedProtocols[i] = requestedProtocols[i].trim();
                // fromName serves only as a check; the trimmed name is stored exactly as typed,
                // not in its canonical form.
                try {
                    ProtocolVersion.fromName(requestedProtocols[i]);
                    protocolNames.add(requestedProtocols[i]);
                } catch (IllegalArgumentException e) {
                    // The error is stored rather than thrown and the loop goes on, so a later bad
                    // name replaces an earlier error and only the last one survives.
                    initError = new IllegalArgumentException(strings[24] + requestedProtocols[i]
                            + strings[27], e);
                }
            }

            // Under a limited policy, a requested NULL or SSLv3 name is also recorded as an error,
            // but only if every name parsed.
            if ((initError == null) && Policy.isLimited()) {
                for (String protocol : protocolNames) {
                    if (ProtocolVersion.NULL.name.equals(protocol)
                            || ProtocolVersion.SSLv3.name.equals(protocol)) {
                        initError = new IllegalArgumentException(strings[25] + protocol +
                                strings[26]);
                    }
                }
            }

            // Set whenever the property was given, even if initError was recorded.
            verified = true;
        }

        // Branch order matters: a limited policy wins first, then mode 1 or a non-zero level
        // (TLSv1_2 only), then mode 2 (TLSv1 to TLSv1_2), else the full set. If initError is set,
        // the constructor calls here throw it and class initialization fails.
        if (Policy.isLimited()) { // limited
            allVersions = new ProtocolList(new String[] {
                    ProtocolVersion.TLSv1.name,
            });
            preferredVersions = new ProtocolList(new String[] {
                    ProtocolVersion.TLSv1.name
            });
            // filterSupported keeps only names present in protocolNames, so the fallback list can
            // be empty and then holds NONE as its min, max and default.
            fallbackVersions = new ProtocolList(filterSupported(new String[] {
                    ProtocolVersion.TLSv1.name
            }));
        } else if ((Policy.getMode() == 1)
                || (Policy.getLevel() != 0)) {
            allVersions = new ProtocolList(new String[] {
                    ProtocolVersion.TLSv1_2.name,
            });
            preferredVersions = new ProtocolList(new String[] {
                    ProtocolVersion.TLSv1_2.name
            });
            fallbackVersions = new ProtocolList(filterSupported(new String[] {
                    ProtocolVersion.TLSv1_2.name
            }));
        } else if (Policy.getMode() == 2) {
            allVersions = new ProtocolList(new String[] {
                    ProtocolVersion.TLSv1.name,
                    ProtocolVersion.TLSv1_1.name,
                    ProtocolVersion.TLSv1_2.name
            });
            preferredVersions = new ProtocolList(new String[] {
                    ProtocolVersion.TLSv1.name,
                    ProtocolVersion.TLSv1_1.name,
                    ProtocolVersion.TLSv1_2.name
            });
            fallbackVersions = new ProtocolList(filterSupported(new String[] {
                    ProtocolVersion.TLSv1.name,
                    ProtocolVersion.TLSv1_1.name,
                    ProtocolVersion.TLSv1_2.name
            }));
        } else { // Full Strength
            allVersions = new ProtocolList(new String[] {
                    ProtocolVersion.SSLv3.name,
                    ProtocolVersion.TLSv1.name,
                    ProtocolVersion.TLSv1_1.name,
                    ProtocolVersion.TLSv1_2.name,
            });
            // The same instance is shared, so preferred and all versions are identical objects
            // under the full-strength branch.
            preferredVersions = allVersions;
            fallbackVersions = new ProtocolList(filterSupported(new String[] {
                    ProtocolVersion.SSLv3.name,
                    ProtocolVersion.TLSv1.name,
                    ProtocolVersion.TLSv1_1.name,
                    ProtocolVersion.TLSv1_2.name
            }));
        }

        if (debug != null
                && Debug.isOn(decodeString(xorChars("")))) {
            System.out.println(decodeString(xorChars("")) + preferredVersions);
            System.out.println(decodeString(xorChars("")) + preferredVersions);
            System.out.println(decodeString(xorChars("")) + fallbackVersions);
        }
    }

    /*
     * Constructs the protocol list based on given string
     */
    ProtocolList(String[] protocols) {
        // Names are validated and converted by parseVersions before the list constructor sorts
        // them.
        this(parseVersions(protocols));
    }

    /*
     * Constructs the protocol list based on given collection
     */
    ProtocolList(ArrayList<ProtocolVersion> names) {
        // Any error from the system property blocks every later construction by throwing the same
        // stored exception object.
        if (initError != null) {
            throw initError;
        }

        // The given list is kept as is and sorted in place, so the caller's list is reordered and
        // later getVersions callers see this same object.
        versions = names;

        // A list holding only NULL is rejected; NULL alongside other versions is accepted.
        if ((versions.size() == 1) && versions.contains(ProtocolVersion.NULL)) {
            throw new IllegalArgumentException(strings[0]);
        }

        // An empty list is allowed and uses NONE as min, max and default.
        if (versions.size() == 0) {
            minVersion = ProtocolVersion.NONE;
            maxVersion = ProtocolVersion.NONE;
            defaultVersion = ProtocolVersion.NONE;
        } else {
            // Sorting uses ProtocolVersion's natural order; the first element is then taken as
            // minimum and default, the last as maximum, and floorVersion depends on this order.
            Collections.sort(versions);
            minVersion = versions.get(0);
            maxVersion = versions.get(versions.size() - 1);
            defaultVersion = versions.get(0);
        }
    }

    /**
     * Runs two passes over the input: the first rejects nulls and decides whether the full SSLv3
     * to TLSv1_2 set must be added up front, the second maps each name or alias to canonical
     * names. Duplicates are skipped with exact-case contains checks.
     */
    private static ArrayList<String> normalizeNames(String[] protocols) {
        boolean isSSL3Requested = false;
        ArrayList<String> normalizedNames = new ArrayList<String>();

        for (int i = 0; i < protocols.length; i++) {
            if (protocols[i] == null) {
                throw new IllegalArgumentException(strings[9]);
            }

            if (protocols[i].equalsIgnoreCase(strings[13])) {
                isSSL3Requested = true;
            }

            // These three aliases count as an SSLv3 request only when IBMJSSEProvider2.ssl3Enabled
            // is set.
            if (protocols[i].equalsIgnoreCase(strings[7]) ||
                    protocols[i].equalsIgnoreCase(strings[1]) ||
                    protocols[i].equalsIgnoreCase(strings[3])) {
                if (IBMJSSEProvider2.ssl3Enabled) {
                    isSSL3Requested = true;
                }
            }

        }

        // Adding the full set here puts it ahead of any names from the second pass, in ascending
        // order SSLv3, TLSv1, TLSv1_1, TLSv1_2.
        if (isSSL3Requested) {
            if (!normalizedNames.contains(ProtocolVersion.SSLv3.name)) {
                normalizedNames.add(ProtocolVersion.SSLv3.name);
            }
            if (!normalizedNames.contains(ProtocolVersion.TLSv1.name)) {
                normalizedNames.add(ProtocolVersion.TLSv1.name);
            }
            if (!normalizedNames.contains(ProtocolVersion.TLSv1_1.name)) {
                normalizedNames.add(ProtocolVersion.TLSv1_1.name);
            }
            if (!normalizedNames.contains(ProtocolVersion.TLSv1_2.name)) {
                normalizedNames.add(ProtocolVersion.TLSv1_2.name);
            }
        }

        for (int i = 0; i < protocols.length; i++) {
            if (protocols[i].equalsIgnoreCase(ProtocolVersion.SSLv3.name) ||
                    protocols[i].equalsIgnoreCase(ProtocolVersion.TLSv1.name) ||
                    protocols[i].equalsIgnoreCase(ProtocolVersion.TLSv1_1.name) ||
                    protocols[i].equalsIgnoreCase(ProtocolVersion.TLSv1_2.name)) {
                // The name is stored with the caller's casing, so a name differing only in case
                // from one already present is added again; toVersions removes the duplicate later.
                if (!normalizedNames.contains(protocols[i])) {
                    normalizedNames.add(protocols[i]);
                }
            } else  if (protocols[i].equalsIgnoreCase(strings[2])) {
                if (!normalizedNames.contains(ProtocolVersion.TLSv1.name)) {
                    normalizedNames.add(ProtocolVersion.TLSv1.name);
                }
            } else  if (protocols[i].equalsIgnoreCase(strings[6])) {
                if (!normalizedNames.contains(ProtocolVersion.SSLv3.name)) {
                    normalizedNames.add(ProtocolVersion.SSLv3.name);
                }
                if (!normalizedNames.contains(ProtocolVersion.TLSv1.name)) {
                    normalizedNames.add(ProtocolVersion.TLSv1.name);
                }
            } else  if (protocols[i].equalsIgnoreCase(strings[8])) {
                if (!normalizedNames.contains(ProtocolVersion.SSLv3.name)) {
                    normalizedNames.add(ProtocolVersion.SSLv3.name);
                }
                if (!normalizedNames.contains(ProtocolVersion.TLSv1.name)) {
                    normalizedNames.add(ProtocolVersion.TLSv1.name);
                }
                if (!normalizedNames.contains(ProtocolVersion.TLSv1_1.name)) {
                    normalizedNames.add(ProtocolVersion.TLSv1_1.name);
                }
                if (!normalizedNames.contains(ProtocolVersion.TLSv1_2.name)) {
                    normalizedNames.add(ProtocolVersion.TLSv1_2.name);
                }
            } else  if (!protocols[i].equalsIgnoreCase(strings[10])) {
                throw new IllegalArgumentException(protocols[i] + strings[12]);
            }
        }

        // SSLv3 is kept only when ssl3Enabled is set. Otherwise it is removed, and if that empties
        // the list an exception is thrown: for example, input {SSLv3} with ssl3Enabled false
        // becomes [SSLv3], then [], then throws.
        if (!normalizedNames.contains(ProtocolVersion.SSLv3.name)) {
            return normalizedNames;
        }
        if (IBMJSSEProvider2.ssl3Enabled) {
            return normalizedNames;
        }
        if (debug != null && Debug.isOn(strings[11])) {
            System.out.println(strings[4]);
        }
        if (normalizedNames.remove(ProtocolVersion.SSLv3.name) &&
                (normalizedNames.size() == 0)) {
            throw new IllegalArgumentException(strings[5]);
        }

        return normalizedNames;
    }

    /*
     * Convert a list of protocol names to ProtocolVersions. Also verify all
     * names against the policy.
     */
    private static ArrayList<ProtocolVersion> toVersions(ArrayList<String> names) {
        // Each name is checked against the policy first with case-sensitive equals, then against
        // the four known names ignoring case. For example, under mode 2 the input [SSLv3, TLSv1]
        // throws on SSLv3 before TLSv1 is looked at. A full-strength policy adds no restriction
        // here.
        ArrayList<ProtocolVersion> versList = new ArrayList<ProtocolVersion>();
        for (int i = 0; i < names.size(); i++) {
            String protocol = names.get(i);
            if (protocol == null) {
                throw new IllegalArgumentException(strings[17]);
            }
            if (Policy.isLimited()) {
                if (!protocol.equals(ProtocolVersion.TLSv1.name)) {
                    throw new IllegalArgumentException(strings[19]);
                }
            } else if (Policy.getLevel() != 0) {
                if (!protocol.equals(ProtocolVersion.TLSv1_2.name)) {
                    throw new IllegalArgumentException(strings[18]);
                }
            } else if (Policy.getMode() == 1) {
                if (!protocol.equals(ProtocolVersion.TLSv1_2.name)) {
                    throw new IllegalArgumentException(strings[20]);
                }
            } else if (Policy.getMode() == 2) {
                if (!protocol.equals(ProtocolVersion.TLSv1.name) &&
                        !protocol.equals(ProtocolVersion.TLSv1_1.name) &&
                        !protocol.equals(ProtocolVersion.TLSv1_2.name)) {
                    throw new IllegalArgumentException(strings[22]);
                }
            }

            if (!protocol.equalsIgnoreCase(ProtocolVersion.SSLv3.name) &&
                    !protocol.equalsIgnoreCase(ProtocolVersion.TLSv1.name) &&
                    !protocol.equalsIgnoreCase(ProtocolVersion.TLSv1_1.name) &&
                    !protocol.equalsIgnoreCase(ProtocolVersion.TLSv1_2.name)) {
                throw new IllegalArgumentException(protocol + strings[21]);
            }

            // Names that differ only in case resolve through fromName to the same version, which
            // is added once.
            if (!( versList.contains(ProtocolVersion.fromName(protocol)))) {
                versList.add(ProtocolVersion.fromName(protocol));
            }

        }

        return versList;
    }

    /*
     * Parse ProtocolVersions from user input strings.
     */
    private static ArrayList<ProtocolVersion> parseVersions(String[] protocols) {
        // A null array is rejected here; null elements are rejected later by normalizeNames.
        if (protocols == null) {
          throw new IllegalArgumentException(strings[14]);
        }

        ArrayList<String> normalizedProtocols = normalizeNames(protocols);

        return toVersions(normalizedProtocols);

    }

    /*
     * Returns whether the list contains the specified ProtocolVersion.
     */
    boolean contains(ProtocolVersion version) {
        // NULL is reported as absent even if the list holds it alongside other versions.
        if (version == ProtocolVersion.NULL) {
            return false;
        }
        return versions.contains(version);
    }

    /*
     * Returns a Collection of the ProtocolVersions in this ProtocolList
     */
    Collection<ProtocolVersion> getVersions() {
        // Returns the internal list itself, so a caller that modifies it changes this
        // ProtocolList.
        return versions;
    }

    /*
     * Return the highest protocol version in this list that is not above the
     * given protocol, or null if there is none.
     */
    ProtocolVersion floorVersion(ProtocolVersion pv) {
        // Walks the ascending list and returns the last version not above pv. For example, with
        // [TLSv1 0x0301, TLSv1_1 0x0302, TLSv1_2 0x0303] and pv 0x0302, the walk stops at TLSv1_2
        // and returns TLSv1_1; with pv below every entry it returns null.
        ProtocolVersion downgradeTo = null;
        for (ProtocolVersion v : versions) {
            if (v.version > pv.version) {
                return downgradeTo;
            }
            downgradeTo = v;
        }

        return downgradeTo;
    }

    /*
     * Returns an array of the protocol names in this list
     */
    synchronized String[] getProtocolNames() {
      Vector<String> v = new Vector<String>();

      for (ProtocolVersion pv : versions) {
          // Versions are mapped by number to canonical names; values outside these four cases,
          // such as NONE or NULL, are left out of the result.
          switch (pv.version) {
              case 0x0300:
                  v.add(ProtocolVersion.SSLv3.name);
                  break;
              case 0x0302:
                  v.add(ProtocolVersion.TLSv1_1.name);
                  break;
              case 0x0303:
                  v.add(ProtocolVersion.TLSv1_2.name);
                  break;
              case 0x0301:
                  v.add(ProtocolVersion.TLSv1.name);
                  break;
          }
      }

      // Each call returns a fresh array in the list's sorted order.
      return v.toArray(new String[0]);
   }

    /*
     * Returns the protocol versions as a string
     */
    @Override
    public String toString() {
        return versions.toString();
    }

    /*
     * Returns an ordered protocol list according to the boolean specified.
     */
    static ProtocolList selectFor(boolean preferred) {
        // Returns the shared static instance, not a copy.
        return (preferred ? preferredVersions : fallbackVersions);
    }

    /*
     * Returns whether this ProtocolList has the same ProtocolVersions as the
     * specified list, in any order.
     */
    public boolean sameAs(ProtocolList q) {
        // Two-way containment compares the lists as sets, so order and duplicates are ignored; a
        // null q throws NullPointerException.
        return versions.containsAll(q.versions) &&
                q.versions.containsAll(versions);
    }

    /*
     * Returns whether these are the same as the currently selected
     * ProtocolList according to the boolean specified.
     */
    static boolean sameAsSelected(ProtocolList q, boolean preferred) {
        return preferred ? preferredVersions.sameAs(q) : fallbackVersions.sameAs(q);
    }

    /*
     * Returns the list of all possible protocols.
     */
    static ProtocolList getAllVersions() {
        return allVersions;
    }

    /*
     * Returns whether the supported protocols were taken from the system property.
     */
    static boolean isVerified() {
        return verified;
    }

        /**
         * Keeps input order and matches names exactly, case included, against protocolNames. For
         * example, with protocolNames holding the TLSv1 and TLSv1_2 names and input SSLv3, TLSv1,
         * TLSv1_1, TLSv1_2, the result holds TLSv1 and TLSv1_2. When nothing matches it returns a
         * zero-length array, not null.
         */
        public static String[] filterSupported(String[] protocols) {
            ArrayList<String> protos = new ArrayList<String>();
            for (String s : protocols) {
                if (protocolNames.contains(s)) {
                    protos.add(s);
                }
            }

            if (protos.size() == 0) {
                if (debug != null && Debug.isOn(strings[15])) {
                    System.out.println(strings[16]);
                }
                return new String[0];
            }

            String[] supported = new String[protos.size()];
            for (int i = 0; i < supported.length; i++) {
                supported[i] = protos.get(i);
            }

            return supported;

        }

    // first decoding step: a single character is xor-ed with a fixed key
    private static char[] xorChars(String str) {
        // Only a one-character input is changed; inputs of length zero or two and more come back
        // as their unchanged character arrays.
        char[] chars = str.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length >= 2 || length == 0) {
                return chars;
            }
        } while (length == 0);
        // The single character is xor-ed with 0x27, so 0x41 becomes 0x66.
        chars[0] ^= 0x27;
        return chars;
    }

    // second decoding step: every character is xor-ed with a five character key
    private static String decodeString(char[] toDecode) {
        int i = 0;
        while (i < toDecode.length) {
            int key;
            // The key cycles by position modulo 5 through 1, 15, 87, 69 and 39; for example,
            // position 7 gives 7 % 5 = 2 and key 87.
            switch (i % 5) {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 15;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 69;
                    break;
                default:
                    key = 39;
                    break;
            }
            // The input array is modified in place.
            toDecode[i] = (char) (toDecode[i] ^ key);
            i++;
        }
        // Interning makes equal results share one String instance.
        return new String(toDecode).intern();
    }

}
