/*
 * Wraps a message and an optional cause as a CertificateException, so code that catches the
 * standard checked type also catches it.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;

/*
 * A certificate path that cannot be built or validated.
 */
final class JsseCertPathException extends CertificateException {

    private static final long serialVersionUID = 1L;

    /**
     * A fixed message text for the case where no trusted certificate is found.
     */
    static final String REASON = "No trusted certificate found";

    JsseCertPathException(String message) {
        super(message);
    }

    JsseCertPathException(String message, Throwable cause) {
        super(message, cause);
    }
}
