// Stand-in for IAIK's iaik.x509.ocsp.CertStatus (IAIK JCE can't be had): status of one certificate in an OCSP
// response, over BouncyCastle.
package iaik.x509.ocsp;

import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;

public class CertStatus {

    public static final int GOOD = 0;
    public static final int REVOKED = 1;
    public static final int UNKNOWN = 2;

    private final CertificateStatus status;

    CertStatus(CertificateStatus status) {
        this.status = status;
    }

    /** 0 good, 1 revoked, 2 unknown. */
    public int getCertStatus() {
        if (status == CertificateStatus.GOOD) {
            return GOOD;
        }
        return status instanceof RevokedStatus ? REVOKED : UNKNOWN;
    }

    /** The revocation details, or null when the certificate is not revoked. */
    public RevokedInfo getRevokedInfo() {
        return status instanceof RevokedStatus revoked ? new RevokedInfo(revoked.getRevocationTime()) : null;
    }
}
