// Stand-in for IAIK's iaik.x509.ocsp.SingleResponse (IAIK JCE can't be had): the answer for one certificate in a
// basic OCSP response, over BouncyCastle.
package iaik.x509.ocsp;

import java.util.Date;

import org.bouncycastle.cert.ocsp.SingleResp;

public class SingleResponse {

    private final SingleResp resp;

    SingleResponse(SingleResp resp) {
        this.resp = resp;
    }

    public CertStatus getCertStatus() {
        return new CertStatus(resp.getCertStatus());
    }

    public Date getThisUpdate() {
        return resp.getThisUpdate();
    }

    /** The nextUpdate, or null when the responder gave none. */
    public Date getNextUpdate() {
        return resp.getNextUpdate();
    }
}
