// Stand-in for IAIK's iaik.x509.ocsp.UnknownResponseException (IAIK JCE can't be had): an OCSP response of a type
// other than the basic one.
package iaik.x509.ocsp;

public class UnknownResponseException extends OCSPException {

    private static final long serialVersionUID = 1L;

    public UnknownResponseException(String message) {
        super(message);
    }
}
