/*
 * Mutable request for a PDF signing: the source PDF, the path for the signed copy, the signing
 * certificate, the PIN, the requester and the algorithm. Fields start null and the setters do not
 * check them.
 */
package md.cts.moldsign.transferobjects.models;

/**
 * What SignPDFWorker signs: the PDF, where the signed copy goes and with which certificate.
 */
public final class SignPdfInputModel {

    private CertificateModel certificate;
    /**
     * The source path and the output path are separate fields. Nothing here stops both from naming
     * the same file.
     */
    private String originalFile;
    private String signedFile;
    /**
     * Kept as a plain String for the life of the model, like the PIN of the file-signing request.
     */
    private String pin;
    private String requester;
    /**
     * Free text, with no default. A null value is passed on as it is.
     */
    private String algorithm;

    public CertificateModel getCertificate() {
        return certificate;
    }

    public void setCertificate(CertificateModel certificate) {
        this.certificate = certificate;
    }

    public String getOriginalFile() {
        return originalFile;
    }

    public void setOriginalFile(String originalFile) {
        this.originalFile = originalFile;
    }

    public String getSignedFile() {
        return signedFile;
    }

    public void setSignedFile(String signedFile) {
        this.signedFile = signedFile;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getRequester() {
        return requester;
    }

    public void setRequester(String requester) {
        this.requester = requester;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }
}
