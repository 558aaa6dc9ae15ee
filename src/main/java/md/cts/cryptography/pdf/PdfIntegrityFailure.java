/*
 * Checked exception; its only constructor requires both a message and a cause.
 */
package md.cts.cryptography.pdf;

/** Carries why the PDF's bytes no longer match what was signed, with the original failure. */
public final class PdfIntegrityFailure extends Exception {

    public PdfIntegrityFailure(String message, Throwable cause) {
        super(message, cause);
    }
}
