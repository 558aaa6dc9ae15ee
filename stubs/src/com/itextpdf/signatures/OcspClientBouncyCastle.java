// Stand-in for iText's com.itextpdf.signatures.OcspClientBouncyCastle (iText can't be had): asks the OCSP responder named in the certificate's AIA, with BouncyCastle.
package com.itextpdf.signatures;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unlike iText's class, which implements IOcspClient and whose constructor takes an OCSPVerifier
 * that checks the response only when one is given, this stub implements no interface, has only the
 * default constructor and always checks the responder's signature before returning a response.
 */
public class OcspClientBouncyCastle {
    private static final Logger logger = LoggerFactory.getLogger(OcspClientBouncyCastle.class);

    /**
     * The DER-encoded BasicOCSPResponse for checkCert when the responder (url, else the AIA of
     * checkCert) signs a "good" status for it; null when there is none, logged.
     */
    public byte[] getEncoded(X509Certificate checkCert, X509Certificate issuerCert, String url) {
        try {
            if (checkCert == null || issuerCert == null) {
                return null;
            }
            String location = url != null ? url : ocspUrl(checkCert);
            if (location == null) {
                return null;
            }
            CertificateID id = new CertificateID(
                    new JcaDigestCalculatorProviderBuilder().setProvider(BouncyCastleDigest.BC).build()
                            .get(CertificateID.HASH_SHA1),
                    new JcaX509CertificateHolder(issuerCert), checkCert.getSerialNumber());
            OCSPResp response = new OCSPResp(TSAClientBouncyCastle.fetch(location, "application/ocsp-request",
                    new OCSPReqBuilder().addRequest(id).build().getEncoded(), null));
            if (response.getStatus() != OCSPResp.SUCCESSFUL) {
                throw new IOException("OCSP responder status " + response.getStatus());
            }
            BasicOCSPResp basic = (BasicOCSPResp) response.getResponseObject();
            if (!basic.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BouncyCastleDigest.BC)
                    .build(responderKey(basic, issuerCert)))) {
                throw new IOException("OCSP response signature is not valid");
            }
            for (SingleResp single : basic.getResponses()) {
                if (single.getCertID().equals(id)) {
                    if (single.getCertStatus() != CertificateStatus.GOOD) {
                        throw new IOException("OCSP status of the certificate is not good");
                    }
                    return basic.getEncoded();
                }
            }
            throw new IOException("OCSP response is not about the certificate");
        } catch (Exception ex) {
            logger.warn("No OCSP response for {}: {}", checkCert == null ? null : checkCert.getSubjectX500Principal(),
                    ex.toString());
            return null;
        }
    }

    /** The issuer itself, or a responder certificate in the response issued by it. */
    private static PublicKey responderKey(BasicOCSPResp basic, X509Certificate issuer) throws Exception {
        for (X509CertificateHolder responder : basic.getCerts()) {
            if (responder.isSignatureValid(new JcaContentVerifierProviderBuilder()
                    .setProvider(BouncyCastleDigest.BC).build(issuer.getPublicKey()))) {
                return new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter()
                        .setProvider(BouncyCastleDigest.BC).getCertificate(responder).getPublicKey();
            }
        }
        return issuer.getPublicKey();
    }

    /** The first OCSP URL of the authority information access extension, or null. */
    static String ocspUrl(X509Certificate cert) throws IOException {
        byte[] ext = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (ext == null) {
            return null;
        }
        for (AccessDescription ad : AuthorityInformationAccess.getInstance(
                JcaX509ExtensionUtils.parseExtensionValue(ext)).getAccessDescriptions()) {
            if (AccessDescription.id_ad_ocsp.equals(ad.getAccessMethod())
                    && ad.getAccessLocation().getTagNo() == GeneralName.uniformResourceIdentifier) {
                return ASN1IA5String.getInstance(ad.getAccessLocation().getName()).getString();
            }
        }
        return null;
    }
}
