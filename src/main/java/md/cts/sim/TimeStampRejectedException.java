/*
 * Time-stamp exception that carries, beside its message, a key choosing the explanation shown to
 * the user. find() recovers it when other exceptions have wrapped it.
 */
package md.cts.sim;

import iaik.xml.crypto.xades.timestamp.TimeStampException;

/**
 * A time-stamp answer that was refused, carrying the message key that tells the user why.
 */
public class TimeStampRejectedException extends TimeStampException {

    private static final long serialVersionUID = 1L;

    private final String errorKey;

    public TimeStampRejectedException(String errorKey, String message) {
        super(message);
        this.errorKey = errorKey;
    }

    public TimeStampRejectedException(String errorKey, String message, Throwable cause) {
        super(message, cause);
        this.errorKey = errorKey;
    }

    public String errorKey() {
        return errorKey;
    }

    /**
     * The first rejection in the cause chain of the given throwable, or null when there is none.
     */
    public static TimeStampRejectedException find(Throwable ex) {
        // Walks the getCause() chain starting from ex itself, so a rejection wrapped by other
        // exceptions is still found; a null ex gives null.
        for (Throwable t = ex; t != null; t = t.getCause()) {
            if (t instanceof TimeStampRejectedException rejected) {
                return rejected;
            }
        }
        return null;
    }
}
