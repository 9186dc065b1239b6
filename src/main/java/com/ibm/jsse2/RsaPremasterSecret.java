/*
 * Builds and reads the RSA-encrypted premaster secret of a TLS or SSLv3 client key exchange. A
 * client makes a fresh secret with a key generator and wraps it under the server's RSA public key.
 * A server reads the encrypted bytes, decrypts them with its private key and passes the result to
 * derivePremaster, which puts random bytes in place of bad, short or wrongly versioned data before
 * generatePremaster turns the bytes into a SecretKey. Failed attempts are retried with alternate
 * generators or ciphers from JsseJce. The version field, set by whichever constructor ran, decides
 * whether writeEncoded and getEncodedLength use a 16-bit length prefix.
 */
package com.ibm.jsse2;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;

final class RsaPremasterSecret
extends HandshakeMessage {

    /**
     * Protocol version used to encode this message.
     */
    private ProtocolVersion version;

    /**
     * The premaster secret data.
     */
    SecretKey premasterKey;

    /**
     * The encrypted secret.
     */
    private byte[] encryptedSecret;

    /**
     * Message strings, stored encoded.
     */
    private static final String[] strings;

    static {
        // Holds 45 entries, each decoded once when the class loads; the methods below pick
        // exception and debug messages from the result by index.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    /**
     * Decodes a stored string by XOR with a repeating five-value mask.
     */
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int mask;
            // The mask cycles with the character position modulo 5, so positions 0, 5 and 10 share
            // a mask; XOR undoes itself, so the same pass both encodes and decodes.
            switch (pos % 5) {
                case 0:
                    mask = 53;
                    break;
                case 1:
                    mask = 85;
                    break;
                case 2:
                    mask = 116;
                    break;
                case 3:
                    mask = 1;
                    break;
                default:
                    mask = 13;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ mask);
        }
        // Interning lets equal decoded messages share one String instance.
        return new String(chars).intern();
    }


    /**
     * Constructor used by client to generate random premaster secret.
     */
    RsaPremasterSecret(ProtocolVersion clientVersion, ProtocolVersion negotiatedVersion,
            SecureRandom random, PublicKey publicKey)
            throws IOException {
        // check Algorithm
        if (!publicKey.getAlgorithm().equals(strings[41])) {
            // The public key's algorithm must match exactly, case included, or nothing is
            // generated; the server constructor compares without regard to case.
            throw new SSLKeyException(strings[30]);
        }
        // The message is encoded for the client's offered version, but the secret itself carries
        // the negotiated major and minor bytes.
        version = clientVersion;
        byte major = negotiatedVersion.major;
        byte minor = negotiatedVersion.minor;
        String algorithmName;
        // TLS 1.2 and later use a different generator algorithm name from older versions.
        if (clientVersion.value >= ProtocolVersion.TLS12.value) {
        	algorithmName = strings[42];
        } else {
        	algorithmName = strings[29];
        }

        try {
            // initialize the PremasterSecretGenerator
            KeyGenerator generator;
        	// TLS 1.1 goes straight to the alternate generator; every other version tries the
        	// default one first.
        	if (clientVersion.value == ProtocolVersion.TLS11.value)
        		generator = JsseJce.getAlternateKeyGenerator(algorithmName);
        	else
        		generator = JsseJce.getKeyGenerator(algorithmName);
            generator.init(new TlsRsaPremasterSecretParameterSpec(major, minor), random);
            premasterKey = generator.generateKey();
            Cipher cipher = JsseJce.getCipher(strings[31]);
            cipher.init(Cipher.WRAP_MODE, publicKey, random);
            if (debug != null && Debug.isOn(strings[32])) {
                System.out.println(strings[37] + cipher.getProvider());
            }
            encryptedSecret = cipher.wrap(premasterKey);
        } catch (RuntimeException | GeneralSecurityException ex) {
            // retry with the alternate key generator and cipher
            try {
                // If generation worked and only wrapping failed, the existing key is kept and only
                // the cipher is retried, so the secret does not change; a null key means
                // generation itself failed.
                if (premasterKey == null) {
                    if (debug != null && Debug.isOn(strings[34])) {
                        System.out.println(strings[38]);
                    }
                    KeyGenerator generator;
                    generator = JsseJce.getAlternateKeyGenerator(algorithmName);
                    generator.init(new TlsRsaPremasterSecretParameterSpec(major, minor), random);
                    premasterKey = generator.generateKey();
                }
                if (debug != null && Debug.isOn(strings[43])) {
                    System.out.println(strings[35]);
                }
                Cipher cipher = JsseJce.getAlternateCipher(strings[39]);
                cipher.init(Cipher.WRAP_MODE, publicKey, random);
                if (debug != null && Debug.isOn(strings[33])) {
                    System.out.println(strings[40] + cipher.getProvider());
                }
                encryptedSecret = cipher.wrap(premasterKey);
            } catch (Exception e) {
                // Whatever the retry throws, the cause attached is the first failure, ex, not the
                // retry's exception e.
                throw (SSLKeyException) new SSLKeyException(strings[36]).initCause(ex);
            }
        }
    }

    /**
     * Constructor used by server to decrypt the encrypted premaster
     * secret.
     */
    RsaPremasterSecret(ProtocolVersion clientVersion, ProtocolVersion negotiatedVersion,
    SecureRandom random, HandshakeInStream encrypted,
                int encryptedLength, PrivateKey privateKey)
                throws IOException {
        // check Algorithm
        if (!privateKey.getAlgorithm().equalsIgnoreCase(strings[7])) {
            throw new SSLKeyException(strings[11]);
        }
        // TLS 1.0 and later prefix the encrypted secret with a 16-bit length; SSLv3 sends it bare,
        // so its size comes from the caller's encryptedLength.
        if (clientVersion.value >= ProtocolVersion.TLS10.value) {
            // read the length-prefixed encrypted secret
            encryptedSecret = encrypted.getBytes16();
        } else {
            // SSL v3
            encryptedSecret = new byte[encryptedLength];
            // A short read means the message ended before the stated length.
            if (encrypted.read(encryptedSecret) != encryptedLength) {
                throw new SSLProtocolException(strings[13]);
            }
        }
        byte[] encoded = null;
        BadPaddingException failure = null;
        try {
            Cipher cipher = JsseJce.getCipher(strings[14]);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            if (debug != null && Debug.isOn(strings[15])) {
                System.out.println(strings[8] + cipher.getProvider());
            }
            encoded = cipher.doFinal(encryptedSecret);
        } catch (BadPaddingException bpe) {
            // Bad padding is recorded, not thrown, so the constructor still finishes, with
            // derivePremaster putting a random secret in place of the result.
            failure = bpe;
        } catch (IllegalBlockSizeException ibse) {
            // A ciphertext of the wrong block size is reported as a protocol error; any other
            // failure becomes a RuntimeException.
            throw new SSLProtocolException(strings[12]);
        } catch (Exception e) {
            if (debug != null && Debug.isOn(strings[10])) {
                System.out.println(strings[9]);
                e.printStackTrace(System.out);
            }
            throw new RuntimeException(strings[16], e);
        }

        premasterKey = derivePremaster(clientVersion, negotiatedVersion,
       random, encoded, failure);
    }

    /**
     * Chooses the bytes for the premaster secret: the decrypted data if it has the right length
     * and version, otherwise fresh random bytes. It also sets the version field to the negotiated
     * version, or to the client's version when that is accepted.
     */
    private SecretKey derivePremaster(ProtocolVersion clientVersion,
        ProtocolVersion negotiatedVersion, SecureRandom random,
        byte[] encoded, Exception failure) {
        // set the version
        version = negotiatedVersion;
        if (random == null) {
            random = JsseJce.getSecureRandom();
        }
        // The 48 random bytes are drawn on every path, before any check, so the same work is done
        // whether or not decryption succeeded.
        byte[] b =
        new byte[48];
        random.nextBytes(b);
        if ((failure == null) && (encoded != null)) {
            // parse the data values in the ClientKeyExchange message
            if (encoded.length != b.length) {
                if (debug != null && Debug.isOn(strings[4])) {
                    System.out.println(strings[3]
                    + encoded.length);
                }
                encoded = b;
            } else {
                // The first two bytes hold the version the client put in the secret.
                if ((negotiatedVersion.major != encoded[0])
                || (negotiatedVersion.minor != encoded[1])) {
                    // Up to TLS 1.0, a secret carrying the client's offered version is also
                    // accepted. With negotiated 3.1 and offered 3.3, leading bytes 3,3 pass and
                    // version becomes the client's, while 3,2 is replaced. Above TLS 1.0 only the
                    // negotiated version passes.
                    if (negotiatedVersion.value <= ProtocolVersion.TLS10.value) {
                        if ((clientVersion.major == encoded[0])
                        && (clientVersion.minor == encoded[1])) {
                            // accept the client's version
                            version = clientVersion;
                        } else {
                            if (debug != null && Debug.isOn(strings[5])) {
                                System.out.println(strings[1]
                                + negotiatedVersion
                                + strings[2]
                                + ProtocolVersion.valueOf(
                                    encoded[0], encoded[1]));
                            }
                            encoded = b;
                        }
                    } else {
                        if (debug != null && Debug.isOn(strings[5])) {
                            System.out.println(strings[1]
                            + negotiatedVersion
                            + strings[2]
                            + ProtocolVersion.valueOf(encoded[0],
                            encoded[1]));
                        }
                        encoded = b;
                    }
                }
            }
        } else {
            // Reached on bad padding or when no decrypted data exists; only a padding failure has
            // a stack trace to print.
            if (debug != null && Debug.isOn(strings[6])) {
                if (failure != null) {
                    System.out.println(strings[0]);
                    failure.printStackTrace(System.out);
                }
            }
            encoded = b;
        }

        return generatePremaster(negotiatedVersion, encoded, random);
    }

    /**
     * Generate the pre-master secret using the premaster secret version
     * number, the encoded data of the premaster secret (if any) and the
     * given SecureRandom object.
     */
    static SecretKey generatePremaster(
    ProtocolVersion negotiatedVersion, byte[] encoded, SecureRandom random) {
        if (debug != null && Debug.isOn(strings[22])) {
            System.out.println(strings[18]);
        }
        // the encoded data is passed to the KeyGenerator
        // inside the TlsRsaPremasterSecretParameterSpec
        try {
            String algorithmName;
            if (negotiatedVersion.value >= ProtocolVersion.TLS12.value)
            	algorithmName = strings[24];
            else
            	algorithmName = strings[23];
        	KeyGenerator generator;
        	// As in the client constructor, TLS 1.1 uses the alternate generator from the start.
        	if (negotiatedVersion.value == ProtocolVersion.TLS11.value)
        		generator = JsseJce.getAlternateKeyGenerator(algorithmName);
        	else
        		generator = JsseJce.getKeyGenerator(algorithmName);
            // The chosen bytes travel to the generator inside the parameter spec along with the
            // negotiated version bytes.
            generator.init(new TlsRsaPremasterSecretParameterSpec(
                negotiatedVersion.major, negotiatedVersion.minor, encoded), random);
            return generator.generateKey();
        } catch (InvalidAlgorithmParameterException e) {
            // retry with the alternate key generator
            try {
                // Only InvalidAlgorithmParameterException leads to the retry with the alternate
                // generator; a missing algorithm fails at once in the last catch.
                if (debug != null && Debug.isOn(strings[20])) {
                    System.out.println(strings[25]);
                }
                String algorithmName;
                if (negotiatedVersion.value >= ProtocolVersion.TLS12.value)
                	algorithmName = strings[24];
                else
                	algorithmName = strings[23];
                KeyGenerator generator = JsseJce.getAlternateKeyGenerator(algorithmName);
                generator.init(new TlsRsaPremasterSecretParameterSpec(negotiatedVersion.major,
                    negotiatedVersion.minor, encoded), random);
                return generator.generateKey();
            } catch (Exception ex) {
                if (debug != null && Debug.isOn(strings[21])) {
                    System.out.println(strings[19]);
                    e.printStackTrace(System.out);
                }
                // The cause attached is the first failure e, not the retry's exception ex.
                throw new RuntimeException(strings[26], e);
            }
        } catch (NoSuchAlgorithmException e) {
            if (debug != null && Debug.isOn(strings[27])) {
                System.out.println(strings[17]);
                e.printStackTrace(System.out);
            }
            throw new RuntimeException(strings[28], e);
        }
    }

    @Override
    int getSecretLength() {
        return 16;
    }

    @Override
    int getEncodedLength() {
        // TLS 1.0 and later add two bytes for the length prefix that writeEncoded puts out; a
        // 256-byte ciphertext from a 2048-bit key encodes as 258 bytes, or 256 under SSLv3.
        if (version.value >= ProtocolVersion.TLS10.value) {
            return encryptedSecret.length + 2;
        } else {
            // SSLv3
            return encryptedSecret.length;
        }
    }

    @Override
    void writeEncoded(HandshakeOutStream out) throws IOException {
        // Must agree with getEncodedLength, which counts the same prefix for the same versions.
        if (version.value >= ProtocolVersion.TLS10.value) {
            // write with 16-bit length
            out.putBytes16(encryptedSecret);
        } else {
            out.write(encryptedSecret);
        }
    }

    @Override
    void dump(PrintStream p) throws IOException {
        // Only the version is printed; the secret and the encrypted bytes are not.
        p.println(strings[44] + version);
    }
}
