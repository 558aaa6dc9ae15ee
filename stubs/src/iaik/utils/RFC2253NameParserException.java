// Stand-in for IAIK's iaik.utils.RFC2253NameParserException (IAIK JCE can't be had): a string that is not an
// RFC 2253 distinguished name.
package iaik.utils;

public class RFC2253NameParserException extends Exception {

    private static final long serialVersionUID = 1L;

    public RFC2253NameParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
