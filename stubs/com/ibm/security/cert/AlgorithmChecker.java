/*
 * Stand-in for the vendor runtime's certificate path checker that applies AlgorithmConstraints.
 * The JDK's own sun.security.provider.certpath.AlgorithmChecker does the work.
 */
package com.ibm.security.cert;

import java.security.AlgorithmConstraints;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.util.Collection;
import java.util.Set;

public final class AlgorithmChecker extends PKIXCertPathChecker {

    private final sun.security.provider.certpath.AlgorithmChecker checker;

    public AlgorithmChecker(AlgorithmConstraints constraints) {
        checker = new sun.security.provider.certpath.AlgorithmChecker(constraints, "generic");
    }

    @Override
    public void init(boolean forward) throws CertPathValidatorException {
        checker.init(forward);
    }

    @Override
    public boolean isForwardCheckingSupported() {
        return checker.isForwardCheckingSupported();
    }

    @Override
    public Set<String> getSupportedExtensions() {
        return checker.getSupportedExtensions();
    }

    @Override
    public void check(Certificate cert, Collection<String> unresolvedCritExts)
            throws CertPathValidatorException {
        checker.check(cert, unresolvedCritExts);
    }
}
