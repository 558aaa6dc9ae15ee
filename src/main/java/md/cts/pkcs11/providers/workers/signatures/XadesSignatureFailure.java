package md.cts.pkcs11.providers.workers.signatures;

/**
 * Exception that indicates that validation of a XAdES signature failed.
 */
public final class XadesSignatureFailure extends Exception {

    private final String signatureId;

    public XadesSignatureFailure(final String signatureId, final String detail, final Throwable cause) {
        // For example, id "S1" with detail "bad digest" gives "XAdES signature 'S1' was rejected:
        // bad digest".
        super("XAdES signature '" + signatureId + "' was rejected: " + detail, cause);
        this.signatureId = signatureId;
    }

    public String getSignatureId() {
        return signatureId;
    }

    /**
     * Extract the innermost failed signature ID in the Throwable cause chain.
     *
     * @param failure a failure thrown during validation of a XAdES signature
     * @return signature ID or null
     */
    public static String find(final Throwable failure) {
        String id = null;
        // Keeps the last match along the cause chain, so the deepest failure wins: "S1" wrapping
        // "S2" gives "S2".
        for (Throwable t = failure; t != null; t = t.getCause()) {
            if (t instanceof XadesSignatureFailure f) {
                id = f.signatureId;
            }
        }
        return id;
    }

    /**
     * Check if the Throwable cause chain indicates that a failure occurred while validating
     * a counter-signature.
     *
     * @param failure a failure thrown during validation of a XAdES signature
     * @return true if the failure is from a counter-signature
     */
    public static boolean isCounterSignature(final Throwable failure) {
        int levels = 0;
        for (Throwable t = failure; t != null; t = t.getCause()) {
            if (t instanceof XadesSignatureFailure) {
                levels++;
            }
        }
        // Two or more failures in one chain mean one was nested inside another. Other throwables
        // between them are not counted.
        return (levels > 1);
    }

    /**
     * Get detail info on failure.
     *
     * @param failure a failure thrown during validation of a XAdES signature
     * @return message of the innermost XAdES signature failure, or null
     */
    public static String detail(final Throwable failure) {
        String detail = null;
        for (Throwable t = failure; t != null; t = t.getCause()) {
            if (t instanceof XadesSignatureFailure f) {
                // This is the full message with its "XAdES signature '…' was rejected:" prefix,
                // not the bare detail.
                detail = f.getMessage();
            }
        }
        return detail;
    }
}
