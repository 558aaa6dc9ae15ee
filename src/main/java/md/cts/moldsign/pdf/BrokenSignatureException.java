/*
 * An IOException that also records which signature field failed, so callers can report failures
 * signature by signature. The name is fixed at construction.
 */
package md.cts.moldsign.pdf;

import java.io.IOException;

/** A signature whose own structure (ByteRange, Contents) does not hold, named by its field. */
public final class BrokenSignatureException extends IOException {
    private final String signatureName;

    public BrokenSignatureException(String signatureName, String message) {
        super(message);
        this.signatureName = signatureName;
    }

    public String getSignatureName() {
        return signatureName;
    }
}
