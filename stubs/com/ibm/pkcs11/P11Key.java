/*
 * Stand-in for the vendor runtime's key held on a PKCS#11 device.
 * No device is here: nothing implements it, and rm() would remove the key from the device.
 */
package com.ibm.pkcs11;

import java.security.Key;

public interface P11Key extends Key {

    void rm();
}
