/*
 * Carries a delete request: the signature file to edit, which signature in it to remove, and where
 * to write the result. All three fields are plain strings that start null, and nothing here checks
 * them.
 */
package md.cts.moldsign.transferobjects.models;

/**
 * The signature to remove from a signature file, and where the result goes.
 */
public final class DeleteSignatureInputModel {

    private String signatureFile;
    /**
     * Not matched against the file here. A value that names no signature only shows up when the
     * request is carried out.
     */
    private String signatureReference;
    private String destinationFile;

    public String getSignatureFile() {
        return signatureFile;
    }

    public void setSignatureFile(String signatureFile) {
        this.signatureFile = signatureFile;
    }

    public String getSignatureReference() {
        return signatureReference;
    }

    public void setSignatureReference(String signatureReference) {
        this.signatureReference = signatureReference;
    }

    public String getDestinationFile() {
        return destinationFile;
    }

    public void setDestinationFile(String destinationFile) {
        this.destinationFile = destinationFile;
    }
}
