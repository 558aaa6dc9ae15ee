// Stand-in for IAIK's iaik.x509.ocsp.ReqCert (IAIK JCE can't be had): the certificate a request asks about; only the
// CertID form (type 0) is supported.
package iaik.x509.ocsp;

public class ReqCert {

    public static final int certID = 0;

    private final CertID id;

    public ReqCert(int type, CertID id) {
        if (type != certID) {
            throw new IllegalArgumentException("Only the CertID request type is supported");
        }
        this.id = id;
    }

    CertID getCertID() {
        return id;
    }
}
