// Stand-in for IAIK's iaik.x509.ocsp.Request (IAIK JCE can't be had): one entry of an OCSP request list.
package iaik.x509.ocsp;

public class Request {

    private final ReqCert reqCert;

    public Request(ReqCert reqCert) {
        this.reqCert = reqCert;
    }

    org.bouncycastle.asn1.ocsp.Request toASN1() {
        return new org.bouncycastle.asn1.ocsp.Request(reqCert.getCertID().toASN1(), null);
    }
}
