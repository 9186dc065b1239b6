package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.net.ssl.SSLException;

/*
 * The bulk cipher of one direction's records: null, AES-CBC with TLS padding, or AES-GCM.
 * A fragment is encrypted and decrypted in place.
 */
final class CipherBox {

    static final CipherBox NULL = new CipherBox();

    private final ProtocolVersion version;
    private final Cipher cipher;
    private final SecretKey key;
    private final byte[] fixedIv;
    private final int mode;
    private final boolean gcm;
    private final int blockSize;
    private final SecureRandom random = JsseJce.getSecureRandom();

    private CipherBox() {
        version = ProtocolVersion.NONE;
        cipher = null;
        key = null;
        fixedIv = null;
        mode = 0;
        gcm = false;
        blockSize = 0;
    }

    // from a suite's cipher, its key and IV (for GCM the fixed part of the nonce), the version and the direction
    CipherBox(ProtocolVersion version, CipherSuite.CipherSuiteParams params, SecretKey key,
            byte[] iv, boolean encrypt) throws GeneralSecurityException {
        this.version = version;
        this.key = key;
        this.fixedIv = iv;
        this.mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        cipher = JsseJce.getCipher(params.transformation);
        gcm = params.transformation.contains("GCM");
        blockSize = cipher.getBlockSize();
        if (!gcm) {
            // CBC chains on from record to record
            cipher.init(mode, key, new IvParameterSpec(iv));
        }
    }

    boolean isNull() {
        return cipher == null;
    }

    boolean isNullCipher() {
        return isNull();
    }

    boolean isAeadMode() {
        return gcm;
    }

    boolean isCbcMode() {
        return cipher != null && !gcm;
    }

    boolean hasMacAtEnd() {
        return !gcm;
    }

    // an explicit IV (CBC from TLS 1.1 on) or nonce (GCM) stands before each record's payload
    boolean hasExplicitIv() {
        return gcm || (isCbcMode() && version.value >= ProtocolVersion.TLS11.value);
    }

    // the bytes that go before the payload; GCM also takes the record header as additional data
    byte[] createExplicitNonce(MacBase mac, byte contentType, int length) throws IOException {
        if (!gcm) {
            byte[] iv = new byte[blockSize];
            random.nextBytes(iv);
            return iv;
        }
        byte[] header = mac.buildHeader(contentType, length);
        byte[] nonce = Arrays.copyOf(header, 8);
        initGcm(nonce, header);
        return nonce;
    }

    private void initGcm(byte[] explicitNonce, byte[] header) {
        byte[] nonce = new byte[12];
        System.arraycopy(fixedIv, 0, nonce, 0, 4);
        System.arraycopy(explicitNonce, 0, nonce, 4, 8);
        try {
            cipher.init(mode, key, new GCMParameterSpec(128, nonce));
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
        cipher.updateAAD(header);
    }

    // encrypts len bytes at off in place, padding a CBC record; returns the new length
    int encrypt(byte[] buf, int off, int len) throws IOException {
        if (isNull()) {
            return len;
        }
        try {
            if (gcm) {
                return cipher.doFinal(buf, off, len, buf, off);
            }
            int padLen = blockSize - (len + 1) % blockSize;
            for (int i = 0; i <= padLen; i++) {
                buf[off + len + i] = (byte) padLen;
            }
            return cipher.update(buf, off, len + padLen + 1, buf, off);
        } catch (GeneralSecurityException e) {
            throw new SSLException("record encryption failed", e);
        }
    }

    /*
     * Decrypts the record's fragment in place, from the position to the limit, and
     * returns the count of leading explicit IV or nonce bytes. For GCM the tag is cut off.
     */
    int decryptRecord(MacBase mac, byte contentType, ByteBuffer bb) throws BadPaddingException {
        int pos = bb.position();
        try {
            if (gcm) {
                if (bb.remaining() < 8 + 16) {
                    throw new BadPaddingException("record too short for its nonce and tag");
                }
                byte[] nonce = new byte[8];
                bb.get(nonce);
                initGcm(nonce, mac.buildHeader(contentType, bb.remaining() - 16));
                ByteBuffer out = bb.duplicate();
                int n = cipher.doFinal(bb, out);
                bb.limit(pos + 8 + n);
                bb.position(pos);
                return 8;
            }
            if (bb.remaining() % blockSize != 0 || bb.remaining() == 0) {
                throw new BadPaddingException("record length is not a multiple of the block size");
            }
            ByteBuffer out = bb.duplicate();
            cipher.update(bb.duplicate(), out);
            return hasExplicitIv() ? blockSize : 0;
        } catch (BadPaddingException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }

    // checks and cuts off the TLS padding of a CBC record, leaving room for a MAC of tagLen
    void removePadding(ByteBuffer bb, int tagLen) throws BadPaddingException {
        if (!isCbcMode()) {
            return;
        }
        int limit = bb.limit();
        int padLen = bb.get(limit - 1) & 0xFF;
        int newLimit = limit - padLen - 1;
        if (newLimit - bb.position() < tagLen) {
            throw new BadPaddingException("padding longer than the record");
        }
        boolean bad = false;
        for (int i = newLimit; i < limit; i++) {
            bad |= (bb.get(i) & 0xFF) != padLen;
        }
        if (bad) {
            throw new BadPaddingException("invalid TLS padding");
        }
        bb.limit(newLimit);
    }
}
