// Stand-in for IAIK's iaik.asn1.DerInputException (IAIK JCE can't be had): input that is not valid DER.
package iaik.asn1;

public class DerInputException extends CodingException {

    private static final long serialVersionUID = 1L;

    public DerInputException(String message) {
        super(message);
    }

    public DerInputException(String message, Throwable cause) {
        super(message, cause);
    }
}
