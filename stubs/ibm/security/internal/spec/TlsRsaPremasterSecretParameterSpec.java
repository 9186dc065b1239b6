/*
 * Stand-in for the vendor runtime's parameters of the RSA premaster secret key generator:
 * the client's version and, on the server, the encoded secret it received.
 */
package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;

public class TlsRsaPremasterSecretParameterSpec implements AlgorithmParameterSpec {

    private final byte major;
    private final byte minor;
    private final byte[] encodedSecret;

    public TlsRsaPremasterSecretParameterSpec(byte major, byte minor) {
        this(major, minor, null);
    }

    public TlsRsaPremasterSecretParameterSpec(byte major, byte minor, byte[] encodedSecret) {
        this.major = major;
        this.minor = minor;
        this.encodedSecret = encodedSecret;
    }
}
