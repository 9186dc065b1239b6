package com.ibm.jsse2;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

final class RejectingTrustManager extends X509ExtendedTrustManager implements X509TrustManager {

    /* Singleton; use INSTANCE. */
    private RejectingTrustManager() {
    }

    static final X509TrustManager INSTANCE = new RejectingTrustManager();    

    /**
     * Checks whether the client certificate chain can be trusted.
     * This method will always throw.
     *
     * @param chain The client certificate chain.
     *
     * @param authType The authentication type based on the client certificate.
     *
     * @exception CertificateException Always
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
	throws CertificateException {
	throw new CertificateException(strings[1]);
    }

    /**
     * Checks whether the server's certificate chain can be trusted.
     * This method will always throw.
     *
     * @param chain The server certificate chain.
     *
     * @param authType The authentication type based on the server certificate.
     *
     * @exception CertificateException Always
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
	throws CertificateException {
	throw new CertificateException(strings[2]);
    }

    /**
     * Returns an empty array.
     *
     * @return The CAs known to this TrustManager, which is the empty array.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    /**
     * Checks whether the client certificate chain can be trusted.
     * This method will always throw.
     *
     * @param chain The client certificate chain.
     *
     * @param authType The authentication type based on the client certificate.
     *
     * @exception CertificateException Always
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType,
	    Socket socket) throws CertificateException {
	throw new CertificateException(strings[4]);
    }

    /**
     * Checks whether the server's certificate chain can be trusted.
     * This method will always throw.
     *
     * @param chain The server certificate chain.
     *
     * @param authType The authentication type based on the server certificate.
     *
     * @exception CertificateException Always
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType,
	    Socket socket) throws CertificateException {
	throw new CertificateException(strings[5]);
    }

    /**
     * Checks whether the client certificate chain can be trusted.
     * This method will always throw.
     *
     * @param chain The client certificate chain.
     *
     * @param authType The authentication type based on the client certificate.
     *
     * @exception CertificateException Always
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType,
            SSLEngine engine) throws CertificateException {
	throw new CertificateException(strings[0]);
    }

    /**
     * Checks whether the server's certificate chain can be trusted.
     * This method will always throw.
     *
     * @param chain The server certificate chain.
     *
     * @param authType The authentication type based on the server certificate.
     *
     * @exception CertificateException Always
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType,
            SSLEngine engine) throws CertificateException {
	throw new CertificateException(strings[3]);
    }

    private static final String[] strings;

    /* Decodes the exception messages. */
    static {
	String[] encoded = { "", "", "", "", "", "" };
	String[] decoded = new String[encoded.length];
	for (int i = 0; i < encoded.length; i++) {
	    char[] ca = encoded[i].toCharArray();
	    int t = 0;
	    while (t < ca.length) {
		ca[t] ^= (t % 5) == 0 ? 0x2E :
		    (t % 5) == 1 ? 0x61 :
		    (t % 5) == 2 ? 0x59 :
		    (t % 5) == 3 ? 0x3B :
		    0x63;
		t++;
	    }
	    decoded[i] = new String(ca).intern();
	}
	strings = decoded;
    }
}
