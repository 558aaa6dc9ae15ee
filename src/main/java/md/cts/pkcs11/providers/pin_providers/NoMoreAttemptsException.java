/*
 * Checked exception for abandoned PIN entry, always carrying the same fixed message and no cause.
 */
package md.cts.pkcs11.providers.pin_providers;

/**
 * The user gave up entering the PIN: the dialog was cancelled, closed or interrupted.
 */
public final class NoMoreAttemptsException extends Exception {

    public NoMoreAttemptsException() {
        super("PIN entry cancelled");
    }

}
