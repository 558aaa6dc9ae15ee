// Stand-in for IAIK's iaik.x509.ocsp.OCSPRequest (IAIK JCE can't be had): an unsigned RFC 6960 OCSP request, over
// BouncyCastle.
package iaik.x509.ocsp;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.TBSRequest;
import org.bouncycastle.asn1.x509.Extensions;

public class OCSPRequest {

    private Request[] requests = new Request[0];

    public OCSPRequest() {
    }

    public void setRequestList(Request[] requests) {
        this.requests = requests.clone();
    }

    public byte[] getEncoded() throws IOException {
        org.bouncycastle.asn1.ocsp.Request[] list = new org.bouncycastle.asn1.ocsp.Request[requests.length];
        for (int i = 0; i < list.length; i++) {
            list[i] = requests[i].toASN1();
        }
        // Always encodes no requestor name, extensions or signature; IAIK's OCSPRequest can be
        // signed and carry a nonce.
        return new org.bouncycastle.asn1.ocsp.OCSPRequest(new TBSRequest(null, new DERSequence(list), (Extensions) null), null)
                .getEncoded(ASN1Encoding.DER);
    }
}
