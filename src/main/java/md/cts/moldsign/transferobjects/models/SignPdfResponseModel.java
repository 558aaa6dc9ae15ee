/*
 * Immutable holder for the path of the signed PDF.
 */
package md.cts.moldsign.transferobjects.models;

/**
 * The signed PDF written by SignPDFWorker.
 */
public final class SignPdfResponseModel {

    private final String signedFile;

    public SignPdfResponseModel(String signedFile) {
        this.signedFile = signedFile;
    }

    public String getSignedFile() {
        return signedFile;
    }
}
