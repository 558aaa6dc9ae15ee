// Stand-in for IAIK's iaik.asn1.DerInputException (IAIK JCE can't be had): input that is not the DER expected.
package iaik.asn1;

import java.io.IOException;

public class DerInputException extends IOException {

    private static final long serialVersionUID = 1L;

    public DerInputException(String message) {
        super(message);
    }

    public DerInputException(String message, Throwable cause) {
        super(message, cause);
    }
}
