// Stand-in for IAIK's iaik.xml.crypto.xades.timestamp.TimeStampException (IAIK XML security can't be had).
package iaik.xml.crypto.xades.timestamp;

public class TimeStampException extends Exception {

    private static final long serialVersionUID = 1L;

    public TimeStampException(String message) {
        super(message);
    }

    public TimeStampException(String message, Throwable cause) {
        super(message, cause);
    }
}
