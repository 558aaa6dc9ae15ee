// Stand-in for IAIK's iaik.x509.ocsp.OCSPResponse (IAIK JCE can't be had): an RFC 6960 OCSP response, over
// BouncyCastle's OCSPResp.
package iaik.x509.ocsp;

import java.io.IOException;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.ResponseBytes;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;

public class OCSPResponse {

    private static final String[] STATUS_NAMES = {"successful", "malformedRequest", "internalError", "tryLater",
        "unused(4)", "sigRequired", "unauthorized"};

    private final int status;
    private final BasicOCSPResponse basic;

    /** Parses a response; a response of another type than basic fails as UnknownResponseException. */
    public OCSPResponse(byte[] encoded) throws IOException, UnknownResponseException {
        try {
            OCSPResp resp = new OCSPResp(encoded);
            status = resp.getStatus();
            ResponseBytes bytes = resp.toASN1Structure().getResponseBytes();
            if (bytes == null) {
                basic = null;
            } else if (OCSPObjectIdentifiers.id_pkix_ocsp_basic.equals(bytes.getResponseType())) {
                basic = new BasicOCSPResponse((BasicOCSPResp) resp.getResponseObject());
            } else {
                throw new UnknownResponseException("Unknown OCSP response type " + bytes.getResponseType());
            }
        } catch (org.bouncycastle.cert.ocsp.OCSPException | RuntimeException ex) {
            throw new IOException("Not an OCSP response: " + ex.getMessage(), ex);
        }
    }

    /** 0 successful, 1 malformedRequest, 2 internalError, 3 tryLater, 5 sigRequired, 6 unauthorized. */
    public int getResponseStatus() {
        return status;
    }

    public String getResponseStatusName() {
        return status >= 0 && status < STATUS_NAMES.length ? STATUS_NAMES[status] : "unknown(" + status + ")";
    }

    /** The basic response, or null when the responder sent none (unsuccessful status). */
    public Object getResponse() {
        return basic;
    }
}
