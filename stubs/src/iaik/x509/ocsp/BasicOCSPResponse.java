// Stand-in for IAIK's iaik.x509.ocsp.BasicOCSPResponse (IAIK JCE can't be had): a basic OCSP response, over
// BouncyCastle's BasicOCSPResp.
package iaik.x509.ocsp;

import iaik.x509.X509Certificate;

import java.security.PublicKey;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

public class BasicOCSPResponse {

    private final BasicOCSPResp resp;

    BasicOCSPResponse(BasicOCSPResp resp) {
        this.resp = resp;
    }

    public boolean containsCertificates() {
        return resp.getCerts().length > 0;
    }

    /** The certificates carried in the response; any that cannot be parsed are left out. */
    public X509Certificate[] getCertificates() {
        List<X509Certificate> certs = new ArrayList<>();
        for (X509CertificateHolder holder : resp.getCerts()) {
            try {
                certs.add(new X509Certificate(holder.getEncoded()));
            } catch (Exception ex) {
                // not a readable certificate: skipped
            }
        }
        return certs.toArray(new X509Certificate[0]);
    }

    public ResponderID getResponderID() {
        return new ResponderID(resp.getResponderId().toASN1Primitive());
    }

    public Date getProducedAt() {
        return resp.getProducedAt();
    }

    /** Verifies the response signature with the given public key. */
    public void verify(PublicKey key) throws SignatureException {
        boolean valid;
        try {
            valid = resp.isSignatureValid(new JcaContentVerifierProviderBuilder().build(key));
        } catch (Exception ex) {
            throw new SignatureException("Cannot verify the OCSP response: " + ex.getMessage(), ex);
        }
        if (!valid) {
            throw new SignatureException("OCSP response signature does not verify");
        }
    }

    /** The single response answering the given request, matched by its CertID. */
    public SingleResponse getSingleResponse(ReqCert reqCert) throws OCSPException {
        for (SingleResp single : resp.getResponses()) {
            if (reqCert.getCertID().matches(single.getCertID().toASN1Primitive())) {
                return new SingleResponse(single);
            }
        }
        throw new OCSPException("No single response for the requested certificate");
    }
}
