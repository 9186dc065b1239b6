/*
 * Builds and validates X.509 certificate chains for TLS from a peer's certificate list and a fixed
 * set of trusted certificates. Construction indexes the trusted certificates by subject into lists
 * of public keys and prepares PKIX builder parameters. buildPath walks the input in order: it cuts
 * the chain at the first trusted certificate, or accepts it when the last issuer matches a trusted
 * key, and passes the result to validatePath. When the input is not linked subject-to-issuer, or
 * no shortcut applies, searchPath asks a PKIX CertPathBuilder to find a path. Each call works on a
 * clone of the shared parameters, while pathLength is instance state overwritten by each
 * validation.
 */
package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;

import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.action.GetBooleanAction;

/**
 * This CertPathBuilder implementation takes advantage of the ordered property
 * of SSL/TLS certificates to efficiently build a path to a valid certificate.
 */
@SuppressWarnings("unchecked")
public final class JsseCertPathBuilder extends CertPathBuilderBase {
    
    /**
     * Read once at class load from a boolean system property and used only by configureRevocation.
     */
    private static final boolean checkRevocation;
    
    /**
     * The exact certificates that end a chain; in the collection constructor this may be the
     * caller's own Set held by reference rather than a copy.
     */
    private final Set<X509Certificate> trustedCertificates;
    
    private final PKIXBuilderParameters builderParams;
    
    /**
     * Length of the chain last handed to validatePath, without the anchor; stays -1 until a
     * validation is attempted, and searchPath never updates it.
     */
    private int pathLength = -1;
    
    /**
     * Maps each trusted subject to every public key seen for it, so a certificate with a trusted
     * subject and key counts as trusted even when it is not an equal object; certificates sharing
     * a subject append to one list, duplicates included.
     */
    private final Map<X500Principal, List<PublicKey>> keysBySubject;
    
    private final CertificateFactory certificateFactory;
    
    /**
     * When false, isSignedByAny accepts a certificate whose issuer name matches a trusted subject
     * without checking its signature.
     */
    private final boolean verifySignatures;
    
    private static final String[] STRINGS;
    
    static {
        // The table is decoded before checkRevocation is read, because the property name is taken
        // from it.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        STRINGS = decoded;
        // GetBooleanAction yields true only when the property is set to true, so an absent
        // property leaves revocation checking off; doPrivileged performs the read with this
        // class's own permissions rather than its callers'.
        checkRevocation =
            AccessController.doPrivileged(
                new GetBooleanAction(STRINGS[25]));
    }
    
    // Reverses the XOR encoding of the string table
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys chosen by its position modulo 5, so the
        // key cycle repeats every five characters; the result is interned, so equal decoded
        // strings share one instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 20;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    JsseCertPathBuilder(String algorithm, Collection<X509Certificate> trustedCertificates) {
        super(STRINGS[17], algorithm);
        
        if (trustedCertificates instanceof Set) {
            this.trustedCertificates = (Set<X509Certificate>) trustedCertificates;
        } else {
            this.trustedCertificates = new HashSet<X509Certificate>(trustedCertificates);
        }
        
        // Each anchor is built with null name constraints, so the trusted certificates serve three
        // roles: membership set, PKIX anchors, and the subject-to-key index.
        Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
        for (X509Certificate certificate : trustedCertificates) {
            trustAnchors.add(new TrustAnchor(certificate, null));
        }
        
        try {
            // PKIXBuilderParameters rejects an empty anchor set with
            // InvalidAlgorithmParameterException, which surfaces here as an unchecked
            // RuntimeException.
            builderParams = new PKIXBuilderParameters(trustAnchors, null);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(STRINGS[11] + e.toString(), e);
        }
        
        // Must run after builderParams is assigned, since it writes the revocation flag into it.
        configureRevocation(algorithm);
        
        this.keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
        for (X509Certificate certificate : trustedCertificates) {
            X500Principal subject = certificate.getSubjectX500Principal();
            List<PublicKey> keys;
            if (keysBySubject.containsKey(subject)) {
                keys = keysBySubject.get(subject);
            } else {
                keys = new ArrayList<PublicKey>();
                keysBySubject.put(subject, keys);
            }
            keys.add(certificate.getPublicKey());
        }
        
        try {
            this.certificateFactory = CertificateFactory.getInstance(STRINGS[16], STRINGS[12]);
        } catch (CertificateException e) {
            throw new RuntimeException(STRINGS[13], e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(STRINGS[14], e);
        }
        
        this.verifySignatures = algorithm.equals(STRINGS[15]);
    }
    
    /**
     * Anchors given only as a name and key add nothing to trustedCertificates or keysBySubject, so
     * buildPath's shortcuts cannot match them and only the PKIX validator or builder can use them;
     * the parameters object is kept as given, revocation setting included.
     */
    JsseCertPathBuilder(String algorithm, PKIXBuilderParameters builderParams) {
        super(STRINGS[5], algorithm);

        // Configure trusted certificates
        trustedCertificates = new HashSet<X509Certificate>();
        
        for (TrustAnchor trustAnchor : builderParams.getTrustAnchors()) {
            X509Certificate certificate = trustAnchor.getTrustedCert();
            if (certificate != null) {
                trustedCertificates.add(certificate);
            }
        }
        
        this.builderParams = builderParams;
        
        this.keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
        for (X509Certificate certificate : trustedCertificates) {
            X500Principal subject = certificate.getSubjectX500Principal();
            List<PublicKey> keys;
            if (keysBySubject.containsKey(subject)) {
                keys = keysBySubject.get(subject);
            } else {
                keys = new ArrayList<PublicKey>();
                keysBySubject.put(subject, keys);
            }
            keys.add(certificate.getPublicKey());
        }
        
        try {
            this.certificateFactory = CertificateFactory.getInstance(STRINGS[2], STRINGS[3]);
        } catch (CertificateException e) {
            throw new RuntimeException(STRINGS[4], e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(STRINGS[6], e);
        }
        
        this.verifySignatures = algorithm.equals(STRINGS[1]);
    }

    @Override
    public Collection<X509Certificate> getTrustedCertificates() {
        return trustedCertificates;
    }
    
    public int getPathLength() {
        return pathLength;
    }

    private void configureRevocation(String algorithm) {
        // Revocation checking follows the system property only for these two algorithms
        if (algorithm == STRINGS[19] ||
            algorithm == STRINGS[18]) {
            builderParams.setRevocationEnabled(checkRevocation);
        } else {
            builderParams.setRevocationEnabled(false);
        }
    }
    
    public PKIXBuilderParameters getBuilderParameters() {
        return builderParams;
    }
    
    @Override
    X509Certificate[] buildPath(X509Certificate[] input, Collection<X509Certificate> candidates,
            AlgorithmConstraints constraints, Object provider) throws CertificateException {
        // A null or empty chain is rejected before any parameter is cloned.
        if (input == null || input.length == 0) {
            throw new CertificateException(STRINGS[10]);
        }
        
        // Every later change (checkers, anchors, date, target, stores) goes to this clone, so the
        // shared parameters stay unchanged between calls.
        PKIXBuilderParameters builderParams = (PKIXBuilderParameters) this.builderParams.clone();
        
        if (constraints != null) {
            builderParams.addCertPathChecker(new AlgorithmChecker(constraints));
        }
        
        X500Principal previousIssuer = null;
        for (int i = 0; i < input.length; ++i) {
            X509Certificate certificate = input[i];
            X500Principal subject = certificate.getSubjectX500Principal();
            
            // Each certificate after the first must be issued by the previous one's issuer name;
            // for [leaf, intermediate] the intermediate's subject must equal the leaf's issuer,
            // otherwise the general search takes over.
            if (i != 0 && !subject.equals(previousIssuer)) {
                // Input is not actually ordered
                return searchPath(input, candidates, builderParams);
            }
            
            // A certificate is trusted if it is in the set, or if its subject is indexed and its
            // public key is among that subject's keys.
            if (trustedCertificates.contains(certificate) ||
                (keysBySubject.containsKey(subject) && keysBySubject.get(subject).contains(certificate.getPublicKey()))) { // Trusted
                if (i == 0) {
                    // A trusted leaf is returned alone without validation, and pathLength is left
                    // unchanged.
                    return new X509Certificate[]{ input[0] };
                }
                
                X509Certificate[] trimmed = new X509Certificate[i];
                System.arraycopy(input, 0, trimmed, 0, i);
                // For [leaf, intermediate, root] with root trusted, i is 2 and [leaf,
                // intermediate] is validated; the matching anchor is appended to the returned
                // chain.
                return validatePath(trimmed, builderParams);
            }
            previousIssuer = certificate.getIssuerX500Principal();
        }
        
        X509Certificate last = input[input.length-1];
        X500Principal issuer = last.getIssuerX500Principal();
        // The whole input is validated when the last certificate's issuer is a trusted subject
        // and, if signatures are checked, one of that subject's keys verifies it.
        if (keysBySubject.containsKey(issuer) && isSignedByAny(keysBySubject.get(issuer), last)) { // Issued by a trusted key
            return validatePath(input, builderParams);
        }
        
        // With signature checking on and no trusted match, the chain minus its last certificate is
        // validated against that last certificate as the sole anchor, so a broken chain reports
        // its own validation error; when that passes, or the chain has one certificate, the REASON
        // exception is thrown anyway and this branch never returns a chain.
        if (verifySignatures) {
            if (input.length > 1) {
                X509Certificate[] trimmed = new X509Certificate[input.length-1];
                System.arraycopy(input, 0, trimmed, 0, trimmed.length);
                try {
                    builderParams.setTrustAnchors(Collections.singleton(new TrustAnchor(input[input.length-1], null)));
                } catch (InvalidAlgorithmParameterException e) {
                    throw new CertificateException(e);
                }
                validatePath(trimmed, builderParams);
            }
            throw new JsseCertPathException(JsseCertPathException.REASON);
        }
        
        // Reached only when signature checking is off and the last issuer is not a trusted
        // subject.
        return searchPath(input, candidates, builderParams);
    }
    
    /**
     * Returns at the first key whose verify call throws nothing; any exception moves on to the
     * next key, and an empty list yields false.
     */
    private boolean isSignedByAny(List<PublicKey> keys, X509Certificate cert) {
        if (verifySignatures) {
            for (PublicKey key : keys) {
                try {
                    cert.verify(key);
                    return true;
                } catch (Exception e) {
                    // Try next
                }
            }
            return false;
        } else {
            return true;
        }
    }
    
    private static X509Certificate[] toChainWithAnchor(CertPath certificatePath, TrustAnchor trustAnchor) throws CertificateException {
        List<? extends Certificate> list = certificatePath.getCertificates();
        // One extra slot holds the anchor; toArray fills the leading elements because the array is
        // larger than the list.
        X509Certificate[] chain = new X509Certificate[list.size() + 1];
        list.toArray(chain);
        X509Certificate anchorCertificate = trustAnchor.getTrustedCert();
        // An anchor built from a name and key has no certificate to append, so the chain cannot be
        // completed.
        if (anchorCertificate == null) {
            throw new JsseCertPathException(STRINGS[0]);
        }
        chain[chain.length - 1] = anchorCertificate;
        return chain;
    }
    
    private void applyDate(PKIXBuilderParameters builderParams) {
        // The date field comes from the base class; when it is null the parameters keep their own
        // validation date.
        Date date = this.date;
        if (date != null) {
            builderParams.setDate(date);
        }
    }
    
    private X509Certificate[] validatePath(X509Certificate[] certificates, PKIXBuilderParameters builderParams) throws CertificateException {
        try {
            applyDate(builderParams);
            CertPathValidator certificatePathValidator = CertPathValidator.getInstance(STRINGS[7], STRINGS[9]);
            CertPath certificatePath = certificateFactory.generateCertPath(Arrays.asList(certificates));
            // Set before validate runs, so it records the attempted length even when validation
            // then fails.
            this.pathLength = certificates.length;
            
            PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult)
                certificatePathValidator.validate(certificatePath, builderParams);
            return toChainWithAnchor(certificatePath, result.getTrustAnchor());
            
        } catch (GeneralSecurityException e) {
            throw new JsseCertPathException(STRINGS[8] + e.toString(), e);
        }
    }
    
    private X509Certificate[] searchPath(X509Certificate[] input,
                                         Collection<X509Certificate> candidates,
                                         PKIXBuilderParameters builderParams) throws CertificateException {
        try {
            applyDate(builderParams);
            
            // Override Target Certificate
            X509CertSelector certSelector = new X509CertSelector();
            // Pins the path's target to the first input certificate so the builder cannot end on
            // another one.
            certSelector.setCertificate(input[0]);
            builderParams.setTargetCertConstraints(certSelector);
            
            // Override Intermediate Certificates
            Collection<X509Certificate> intermediates = new ArrayList<X509Certificate>();
            // All input certificates, the leaf included, plus any candidates form the store the
            // builder searches; a null candidates collection just adds nothing.
            intermediates.addAll(Arrays.asList(input));
            if (candidates != null) {
                intermediates.addAll(candidates);
            }
            // The store is added to the clone, so stores do not pile up on the shared parameters
            // across calls.
            builderParams.addCertStore(CertStore.getInstance(STRINGS[21], new CollectionCertStoreParameters(intermediates), STRINGS[23]));
            
            // Build the path
            CertPathBuilder certificatePathBuilder = CertPathBuilder.getInstance(STRINGS[20], STRINGS[24]);
            PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult)
                certificatePathBuilder.build(builderParams);
            
            return toChainWithAnchor(result.getCertPath(), result.getTrustAnchor());
        } catch (GeneralSecurityException e) {
            // Every security failure from the store, builder or path is rethrown as one
            // JsseCertPathException carrying the cause.
            throw new JsseCertPathException(STRINGS[22] + e.toString(), e);
        }
        
    }
    
}
