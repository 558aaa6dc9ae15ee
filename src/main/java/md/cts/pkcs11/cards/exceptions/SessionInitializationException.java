/*
 * Checked exception wrapping whatever kept a token session from opening; its message is taken from
 * the cause.
 */
package md.cts.pkcs11.cards.exceptions;

/**
 * No session could be opened on the token; the cause tells why.
 */
public final class SessionInitializationException extends Exception {

    public SessionInitializationException(Throwable cause) {
        super(cause);
    }

}
