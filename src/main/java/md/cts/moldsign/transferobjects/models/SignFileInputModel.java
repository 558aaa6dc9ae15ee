/*
 * Mutable request for a XAdES signing. It holds the signing certificate, the files to sign, the
 * signature file and destination, the reference, the type, format and algorithm, and the PIN and
 * requester. Every field starts null, and the setters store exactly what they receive, with no
 * checks.
 */
package md.cts.moldsign.transferobjects.models;

import java.util.List;

/**
 * What SignXAdESWorker signs, how, and where the signature goes.
 */
public final class SignFileInputModel {

    private CertificateModel certificate;
    /**
     * The list is kept by reference, so changes the caller makes to it afterwards are seen through
     * this model.
     */
    private List<String> filesToSign;
    private String signatureFile;
    private String destinationFile;
    private String signatureReference;
    /**
     * Type, format and algorithm are free strings here. Which values are accepted is decided only
     * by whoever reads them.
     */
    private String type;
    private String signFormat;
    private String signAlgorithm;
    /**
     * The PIN is held as an immutable String for as long as the model lives, so it cannot be wiped
     * after use.
     */
    private String pin;
    private String requester;

    public CertificateModel getCertificate() {
        return certificate;
    }

    public void setCertificate(CertificateModel certificate) {
        this.certificate = certificate;
    }

    public List<String> getFilesToSign() {
        return filesToSign;
    }

    public void setFilesToSign(List<String> filesToSign) {
        this.filesToSign = filesToSign;
    }

    public String getSignatureFile() {
        return signatureFile;
    }

    public void setSignatureFile(String signatureFile) {
        this.signatureFile = signatureFile;
    }

    public String getDestinationFile() {
        return destinationFile;
    }

    public void setDestinationFile(String destinationFile) {
        this.destinationFile = destinationFile;
    }

    public String getSignatureReference() {
        return signatureReference;
    }

    public void setSignatureReference(String signatureReference) {
        this.signatureReference = signatureReference;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSignFormat() {
        return signFormat;
    }

    public void setSignFormat(String signFormat) {
        this.signFormat = signFormat;
    }

    public String getSignAlgorithm() {
        return signAlgorithm;
    }

    public void setSignAlgorithm(String signAlgorithm) {
        this.signAlgorithm = signAlgorithm;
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
}
