/*
 * Mutable pair of a signature timestamp's time and the certificate of the authority that issued
 * it.
 */
package md.cts.moldsign.transferobjects.models.XAdES;

import java.util.Date;

import md.cts.moldsign.transferobjects.models.CertificateModel;

/**
 * A signature timestamp: its time and the TSA certificate.
 */
public final class TimeStampModel {

    private Date time;
    /**
     * Kept as a CertificateModel, so it has the same id, fingerprint and equality rules as a
     * signer certificate.
     */
    private CertificateModel signer;

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public CertificateModel getSigner() {
        return signer;
    }

    public void setSigner(CertificateModel signer) {
        this.signer = signer;
    }
}
