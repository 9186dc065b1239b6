/*
 * Wraps the JCA factory calls for MACs, key generators, ciphers and random sources. The plain
 * lookups take the first installed provider that offers the algorithm. The alternate lookups find
 * that provider, then walk Security.getProviders() in preference order and return an instance from
 * the first other provider that has the algorithm. They throw NoSuchAlgorithmException if no other
 * provider has it.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;

/*
 * The JCA look-ups of the provider. The alternate ones take the algorithm from
 * another installed provider than the first that offers it.
 */
final class JsseJce {

    private JsseJce() {
    }

    static Mac getMac(String algorithm) throws NoSuchAlgorithmException {
        return Mac.getInstance(algorithm);
    }

    static KeyGenerator getKeyGenerator(String algorithm) throws NoSuchAlgorithmException {
        return KeyGenerator.getInstance(algorithm);
    }

    static KeyGenerator getAlternateKeyGenerator(String algorithm) throws NoSuchAlgorithmException {
        // This first lookup already throws when no provider has the algorithm at all.
        Provider first = KeyGenerator.getInstance(algorithm).getProvider();
        for (Provider p : Security.getProviders()) {
            if (p != first && p.getService("KeyGenerator", algorithm) != null) {
                return KeyGenerator.getInstance(algorithm, p);
            }
        }
        throw new NoSuchAlgorithmException("No other provider of " + algorithm);
    }

    static Cipher getCipher(String transformation)
            throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(transformation);
    }

    static Cipher getAlternateCipher(String transformation)
            throws NoSuchAlgorithmException, NoSuchPaddingException {
        Provider first = Cipher.getInstance(transformation).getProvider();
        for (Provider p : Security.getProviders()) {
            if (p != first) {
                try {
                    // A transformation can be served through several service names, such as the
                    // full transformation or the bare algorithm, so getInstance is attempted
                    // rather than checking one service entry.
                    return Cipher.getInstance(transformation, p);
                } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                    // not offered by this provider
                }
            }
        }
        throw new NoSuchAlgorithmException("No other provider of " + transformation);
    }

    static SecureRandom getSecureRandom() {
        // Each call returns a new instance of the default algorithm.
        return new SecureRandom();
    }
}
