/*
 * Checked exception for a rejected PIN, always with the same fixed message and no cause.
 */
package md.cts.pkcs11.cards.exceptions;

/**
 * The PIN, or the password standing in for it, was not accepted.
 */
public final class InvalidPinException extends Exception {

    public InvalidPinException() {
        super("Invalid PIN");
    }

}
