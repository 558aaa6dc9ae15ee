package md.cts.cryptography.pdf;

/** Carries the failing signature's field name through exception causes. */
public final class PdfSignatureFailure extends Exception {
    private final String signatureName;

    public PdfSignatureFailure(String signatureName, Throwable cause) {
        super("PDF signature '" + signatureName + "' was rejected", cause);
        this.signatureName = signatureName;
    }

    public String getSignatureName() {
        return signatureName;
    }

    /** Returns the first signature name associated with a cause chain. */
    public static String find(Throwable failure) {
        // Walks causes outward from failure, so the nearest wrapper's name wins; null input or no
        // match returns null.
        for (Throwable t = failure; t != null; t = t.getCause()) {
            if (t instanceof PdfSignatureFailure f) {
                return f.signatureName;
            }
        }
        return null;
    }
}
