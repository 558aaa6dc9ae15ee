// Stand-in for IAIK's iaik.x509.ocsp.RevokedInfo (IAIK JCE can't be had): revocation time of a revoked certificate.
package iaik.x509.ocsp;

import java.util.Date;

public class RevokedInfo {

    private final Date revocationTime;

    RevokedInfo(Date revocationTime) {
        this.revocationTime = revocationTime;
    }

    public Date getRevocationTime() {
        return revocationTime;
    }
}
