/*
 * Mutable description of one XAdES signature: its id, type, format, signing time, signer
 * certificate, references, timestamp and counter signatures. Counter signatures are models of this
 * same class, so one signature is the root of a tree of any depth.
 */
package md.cts.moldsign.transferobjects.models.XAdES;

import java.util.Date;
import java.util.List;

import md.cts.moldsign.transferobjects.models.CertificateModel;

/**
 * What a XAdES signature tells about itself, with its counter signatures.
 */
public final class XAdESSignatureModel {

    private String id;
    /**
     * Starts as XAdES-BES and keeps that value unless a reader of the signature sets another.
     */
    private String type = "XAdES-BES";
    private String signatureFormat;
    private Date timeSigned;
    private CertificateModel signer;
    /**
     * Stored as set; null and empty are not told apart here.
     */
    private List<SigningReferenceModel> references;
    private TimeStampModel timestamp;
    /**
     * Each entry may have counter signatures of its own, so code that walks them has to recurse.
     */
    private List<XAdESSignatureModel> counterSignatures;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSignatureFormat() {
        return signatureFormat;
    }

    public void setSignatureFormat(String signatureFormat) {
        this.signatureFormat = signatureFormat;
    }

    public Date getTimeSigned() {
        return timeSigned;
    }

    public void setTimeSigned(Date timeSigned) {
        this.timeSigned = timeSigned;
    }

    public CertificateModel getSigner() {
        return signer;
    }

    public void setSigner(CertificateModel signer) {
        this.signer = signer;
    }

    public List<SigningReferenceModel> getReferences() {
        return references;
    }

    public void setReferences(List<SigningReferenceModel> references) {
        this.references = references;
    }

    public TimeStampModel getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(TimeStampModel timestamp) {
        this.timestamp = timestamp;
    }

    public List<XAdESSignatureModel> getCounterSignatures() {
        return counterSignatures;
    }

    public void setCounterSignatures(List<XAdESSignatureModel> counterSignatures) {
        this.counterSignatures = counterSignatures;
    }
}
