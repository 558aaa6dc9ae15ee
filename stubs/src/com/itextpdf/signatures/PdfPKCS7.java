// Stand-in for iText's com.itextpdf.signatures.PdfPKCS7 (iText can't be had): a PDF signature's CMS (or RFC 3161 token) parsed and checked with BouncyCastle.
package com.itextpdf.signatures;

import com.itextpdf.kernel.exceptions.PdfException;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unlike iText's PdfPKCS7, which is built from the /Contents bytes and then fed the signed bytes
 * through update, this stub is handed the whole file and its /ByteRange at construction and cuts
 * out the signed bytes itself when verifying.
 */
public class PdfPKCS7 {
    private static final Logger logger = LoggerFactory.getLogger(PdfPKCS7.class);

    private final CMSSignedData cms;
    private final SignerInformation signer;
    private final X509Certificate signCert;
    private final List<X509Certificate> certs = new ArrayList<>();
    private final boolean tsp;
    private final TimeStampToken timeStampToken;
    private final int[] byteRange;
    private final byte[] document;
    private final String provider;

    /** contents: the /Contents bytes; document: the whole file the byteRange points into. */
    PdfPKCS7(byte[] contents, String subFilter, int[] byteRange, byte[] document, String provider) {
        this.byteRange = byteRange;
        this.document = document;
        this.provider = provider;
        try {
            cms = new CMSSignedData(contents);
            if (cms.getSignerInfos().size() != 1) {
                throw new PdfException("The signature must have exactly one signer");
            }
            signer = cms.getSignerInfos().iterator().next();
            JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(BouncyCastleDigest.BC);
            for (Object holder : cms.getCertificates().getMatches(null)) {
                certs.add(converter.getCertificate((X509CertificateHolder) holder));
            }
            var match = cms.getCertificates().getMatches(signer.getSID());
            if (match.isEmpty()) {
                throw new PdfException("The signing certificate is not in the signature");
            }
            signCert = converter.getCertificate((X509CertificateHolder) match.iterator().next());
            tsp = "ETSI.RFC3161".equals(subFilter);
            timeStampToken = tsp ? new TimeStampToken(cms) : signatureTimeStamp(signer);
        } catch (PdfException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new PdfException("Cannot decode the PKCS#7 signed data: " + ex.getMessage(), ex);
        }
    }

    private static TimeStampToken signatureTimeStamp(SignerInformation signer) throws Exception {
        Attribute attribute = signer.getUnsignedAttributes() == null ? null
                : signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        return attribute == null ? null
                : new TimeStampToken(ContentInfo.getInstance(attribute.getAttrValues().getObjectAt(0)));
    }

    /** True for a document timestamp (subfilter ETSI.RFC3161). */
    public boolean isTsp() {
        return tsp;
    }

    public X509Certificate getSigningCertificate() {
        return signCert;
    }

    /** The signing certificate followed by its issuers as far as the signature's certificates go. */
    List<X509Certificate> getSignCertificateChain() {
        List<X509Certificate> chain = new ArrayList<>(List.of(signCert));
        for (X509Certificate current = signCert; !isSelfIssued(current); ) {
            X509Certificate next = null;
            for (X509Certificate c : certs) {
                if (!chain.contains(c) && c.getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
                    next = c;
                    break;
                }
            }
            if (next == null) {
                break;
            }
            chain.add(next);
            current = next;
        }
        return chain;
    }

    private static boolean isSelfIssued(X509Certificate c) {
        return c.getSubjectX500Principal().equals(c.getIssuerX500Principal());
    }

    /**
     * Checks that the signed byte ranges hash to the signed digest, that the signature verifies with
     * the signing certificate's key and, if present, that the signing-certificate-v2 attribute names
     * that certificate. A document timestamp is checked as a token over the byte ranges.
     */
    public boolean verifySignatureIntegrityAndAuthenticity() throws GeneralSecurityException {
        byte[] content = signedContent();
        try {
            var verifier = (provider == null
                    ? new JcaSimpleSignerInfoVerifierBuilder().setProvider(BouncyCastleDigest.BC)
                    : new JcaSimpleSignerInfoVerifierBuilder().setProvider(provider));
            if (tsp) {
                MessageDigest md = MessageDigest.getInstance(
                        timeStampToken.getTimeStampInfo().getMessageImprintAlgOID().getId(), BouncyCastleDigest.BC);
                timeStampToken.validate(verifier.build(signCert));
                return Arrays.equals(md.digest(content), timeStampToken.getTimeStampInfo().getMessageImprintDigest());
            }
            SignerInformation withContent = new CMSSignedData(new CMSProcessableByteArray(content), cms.getEncoded())
                    .getSignerInfos().get(signer.getSID());
            return withContent.verify(verifier.build(signCert.getPublicKey())) && signingCertificateMatches();
        } catch (CMSException | TSPException ex) {
            logger.debug("Signature does not verify: {}", ex.toString());
            return false;
        } catch (OperatorCreationException | java.io.IOException ex) {
            throw new GeneralSecurityException(ex.getMessage(), ex);
        }
    }

    private boolean signingCertificateMatches() throws GeneralSecurityException {
        Attribute attribute = signer.getSignedAttributes() == null ? null
                : signer.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
        if (attribute == null) {
            return true;
        }
        ESSCertIDv2 id = SigningCertificateV2.getInstance(attribute.getAttrValues().getObjectAt(0)).getCerts()[0];
        MessageDigest md = MessageDigest.getInstance(id.getHashAlgorithm().getAlgorithm().getId(), BouncyCastleDigest.BC);
        return Arrays.equals(md.digest(signCert.getEncoded()), id.getCertHash());
    }

    /** True when the signature timestamp's imprint is the digest of this signature's value. */
    public boolean verifyTimestampImprint() throws GeneralSecurityException {
        if (timeStampToken == null || tsp) {
            return false;
        }
        MessageDigest md = MessageDigest.getInstance(
                timeStampToken.getTimeStampInfo().getMessageImprintAlgOID().getId(), BouncyCastleDigest.BC);
        return Arrays.equals(md.digest(signer.getSignature()), timeStampToken.getTimeStampInfo().getMessageImprintDigest());
    }

    /** The bytes the ByteRange covers. */
    private byte[] signedContent() {
        if (byteRange == null || byteRange.length % 2 != 0 || document == null) {
            throw new PdfException("The signature has no usable /ByteRange");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < byteRange.length; i += 2) {
            int start = byteRange[i];
            int length = byteRange[i + 1];
            if (start < 0 || length < 0 || (long) start + length > document.length) {
                throw new PdfException("The /ByteRange lies outside the file");
            }
            out.write(document, start, length);
        }
        return out.toByteArray();
    }
}
