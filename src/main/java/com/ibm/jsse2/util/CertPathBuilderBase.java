package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/*
 * A builder of certificate paths to trusted certificates, of a type and a variant.
 */
abstract class CertPathBuilderBase {

    // the date paths are validated at; null means now
    Date date;

    // the type and variant name the builder; nothing here reads them
    CertPathBuilderBase(String type, String variant) {
    }

    public abstract Collection<X509Certificate> getTrustedCertificates();

    abstract X509Certificate[] buildPath(X509Certificate[] chain,
            Collection<X509Certificate> candidates, AlgorithmConstraints constraints,
            Object provider) throws CertificateException;
}
