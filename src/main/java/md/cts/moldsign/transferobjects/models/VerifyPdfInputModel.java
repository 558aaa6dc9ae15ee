/*
 * Request to verify one signed PDF. The report flag chooses between a single overall verdict and a
 * result for each signature.
 */
package md.cts.moldsign.transferobjects.models;

/**
 * The signed PDF to verify; with report set, each signature is judged on its own.
 */
public final class VerifyPdfInputModel {

    private String signedFile;
    /**
     * False by default, so a request that never sets it asks for the overall verdict only.
     */
    private boolean report;

    public String getSignedFile() {
        return signedFile;
    }

    public void setSignedFile(String signedFile) {
        this.signedFile = signedFile;
    }

    public boolean isReport() {
        return report;
    }

    public void setReport(boolean report) {
        this.report = report;
    }
}
