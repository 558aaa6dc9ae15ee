/*
 * Result of a PDF verification. Only the overall verdict is fixed at construction. The
 * per-signature list and the integrity fields are set afterwards and stay null when no report was
 * made.
 */
package md.cts.moldsign.transferobjects.models;

import java.util.List;

/**
 * Outcome of verifying a PDF. A report also carries the per-signature results and the integrity
 * findings.
 */
public final class VerifyPdfResponseModel {

    /**
     * The only final field; it must be known when the response is created.
     */
    private final boolean valid;
    /**
     * Kept by reference as set; null, not empty, when no report filled it.
     */
    private List<PdfSignatureResultModel> signatures;
    private String integrityCode;
    private String integrityDetail;
    /**
     * Together with the code and detail, describes the integrity finding. Each of the three is set
     * on its own, so any of them may be null.
     */
    private String integritySignature;
    /**
     * Held as a string, not a date, so its form is whatever the verifier writes into it.
     */
    private String modifiedAfter;

    public VerifyPdfResponseModel(boolean valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }

    public List<PdfSignatureResultModel> getSignatures() {
        return signatures;
    }

    public void setSignatures(List<PdfSignatureResultModel> signatures) {
        this.signatures = signatures;
    }

    public String getIntegrityCode() {
        return integrityCode;
    }

    public void setIntegrityCode(String integrityCode) {
        this.integrityCode = integrityCode;
    }

    public String getIntegrityDetail() {
        return integrityDetail;
    }

    public void setIntegrityDetail(String integrityDetail) {
        this.integrityDetail = integrityDetail;
    }

    public String getIntegritySignature() {
        return integritySignature;
    }

    public void setIntegritySignature(String integritySignature) {
        this.integritySignature = integritySignature;
    }

    public String getModifiedAfter() {
        return modifiedAfter;
    }

    public void setModifiedAfter(String modifiedAfter) {
        this.modifiedAfter = modifiedAfter;
    }
}
