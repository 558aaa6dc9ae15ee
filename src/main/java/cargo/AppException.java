/*
 * Built only from a cause, so Exception takes the cause's toString as its message.
 */
package cargo;

/**
 * Wraps the failure of a PDF stamping step so callers handle one checked type.
 */
public final class AppException extends Exception {

    public AppException(Throwable cause) {
        super(cause);
    }
}
