// Stand-in for IAIK's iaik.x509.ocsp.OCSPException (IAIK JCE can't be had): an OCSP processing failure.
package iaik.x509.ocsp;

public class OCSPException extends Exception {

    private static final long serialVersionUID = 1L;

    public OCSPException(String message) {
        super(message);
    }
}
