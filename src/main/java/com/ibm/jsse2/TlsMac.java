/*
 * Computes record MACs for a cipher suite's MAC parameters, picking the algorithm from those
 * parameters and the protocol version and obtaining it through JsseJce. Each computeMac call feeds
 * an optional header and then the record bytes, and finishes with doFinal, which returns the tag
 * and resets the Mac for the next record. Both variants return an empty array whenever the
 * parameters' key length is zero, which is how the shared keyless instance avoids its null Mac.
 * destroyKey releases the key when it is a PKCS#11 key.
 */
package com.ibm.jsse2;

import com.ibm.pkcs11.P11Key;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

final class TlsMac extends MacBase {

    static final TlsMac instance;
    private final CipherSuite.CipherSuiteParams params;
    private final Mac mac;
    private final SecretKey key;
    private static final byte[] emptyBytes;
    static {
        instance = new TlsMac();
        emptyBytes = new byte[0];
    }
    
    /**
     * Builds the shared keyless instance; mac and key stay null, so every use depends on the
     * key-length check in computeMac.
     */
    private TlsMac() {
        super();
        this.params = CipherSuite.M_NULL;
        this.mac = null;
        this.key = null;
    }

    TlsMac(CipherSuite.CipherSuiteParams params, ProtocolVersion version, SecretKey key)
            throws NoSuchAlgorithmException, InvalidKeyException {
        super(version);
        this.params = params;
        this.key = key;
        // From TLS 1.2 on, MD5 and SHA parameters select a different algorithm name; SHA-256 and
        // SHA-384 use one name for all versions, and any other parameters fail with a
        // RuntimeException.
        boolean tls12 = version.value >= ProtocolVersion.TLS12.value;
        String alg;
        if (params == CipherSuite.M_MD5) {
            alg = (tls12 ? s[9] : s[11]);
        } else if (params == CipherSuite.M_SHA) {
            alg = (tls12 ? s[4] : s[6]);
        } else if (params == CipherSuite.M_SHA256) {
            alg = s[8];
        } else if (params == CipherSuite.M_SHA384) {
            alg = s[7];
        } else {
            throw new RuntimeException(s[2] + params);
        }
        mac = JsseJce.getMac(alg);
        // Initialising here leaves the Mac ready for computeMac; a key unsuitable for the
        // algorithm makes the constructor throw InvalidKeyException.
        mac.init(key);
        if ((debug != null) &&
                Debug.isOn(s[10])) {
            System.out.println(s[5] + alg + s[3] + mac.getProvider());
        }
    }

    int getKeyLength() {
        return params.keyLength;
    }

    int getIvLength() {
        return params.ivLength;
    }

    int getTagLength() {
        return params.tagLength;
    }

    final byte[] computeMac(byte contentType, byte[] buf, 
            int offset, int length, boolean extraMac) {
        if (params.keyLength == 0) {
            return emptyBytes;
        }
        // With extraMac false, a header built by MacBase from the content type and length is
        // hashed before the data; with true, only the bytes themselves are fed.
        if (extraMac == false) {
            byte[] header = buildHeader(contentType, length);
            mac.update(header);
        }
        mac.update(buf, offset, length);
        return mac.doFinal();
    }

    final byte[] computeMac(byte contentType, ByteBuffer bb,
            boolean extraMac) {
        if (params.keyLength == 0) {
            return emptyBytes;
        }
        if (extraMac == false) {
            byte[] header = buildHeader(contentType, bb.remaining());
            mac.update(header);
        }
        // The header length was taken from remaining() beforehand; this update consumes the
        // buffer, leaving its position equal to its limit.
        mac.update(bb);
        return mac.doFinal();
    }

    void destroyKey() {
        // Only P11Key keys are released; any exception raised while releasing is swallowed, so
        // this method never throws.
        try {
            if (key instanceof P11Key) {
                if ((debug != null) &&
                        Debug.isOn(s[1])) {
                    System.out.println(s[0]);
                }
                ((P11Key)key).rm();
           }
        } catch (Exception e) {}
    }

    private static final String s[] = {
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode("") };
    private static final Debug debug = Debug.getInstance(decode(""));

    // Strings are stored masked with a repeating five-value XOR key
    private static String decode(String encoded) {
	char[] chars = encoded.toCharArray();
	for (int i = 0; i < chars.length; i++) {
	    int mask;
	    switch (i % 5) {
	    case 0:
		mask = 48; break;
	    case 1:
		mask = 47; break;
	    case 2:
		mask = 6; break;
	    case 3:
		mask = 80; break;
	    default:
		mask = 98; break;
	    }
	    chars[i] ^= mask;
	}
	return (new String(chars)).intern();
    }
}
