/*
 * Decides whether a finished CMS signature from a PDF would be trusted, and reports every failure
 * as an OperationFailedException carrying a message key. A document timestamp is checked only as a
 * timestamp token. Any other signature's certificate must chain to a trust anchor, and the single
 * CMS signer may hold at most one signature-timestamp attribute, whose imprint must match. The
 * certificate is then validated at the token's time, or at the current time, with embedded and
 * caller-supplied CRLs passed only when a timestamp was found.
 */
package md.cts.cryptography.pdf;

import com.itextpdf.signatures.PdfPKCS7;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import md.cts.cryptography.crl.EmbeddedCrls;
import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.tsp.TimeStampTokenValidator;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

/**
 * Asserts that a completed CMS signature would be trusted. Document timestamps are validated as
 * timestamp tokens; other signatures have their signing certificate validated, at the time of the
 * embedded timestamp when one is present.
 */
public final class PdfTrustValidator {
    static final String NOT_TRUSTED = "exception.certificate.not_trusted";
    static final String STATUS_UNAVAILABLE = "exception.certificate.status_unavailable";
    /**
     * Both timestamp keys below begin with this prefix, so a key can be classified by its prefix.
     */
    public static final String TIMESTAMP_PREFIX = "exception.signatures.timestamp_";
    static final String TIMESTAMP_NOT_VALID = TIMESTAMP_PREFIX + "not_valid";
    static final String TIMESTAMP_NOT_TRUSTED = TIMESTAMP_PREFIX + "not_trusted";

    private PdfTrustValidator() {
    }

    /** Validates the trust profile. The timestamp imprint is checked for timestamped CMS signatures. */
    public static void validate(PdfPKCS7 pk, byte[] contents) throws OperationFailedException {
        // An empty list means no outside CRLs; without a timestamp they would be ignored anyway.
        validate(pk, contents, List.of());
    }

    /** Validates with CRLs received outside the signed PDF. */
    public static void validate(PdfPKCS7 pk, byte[] contents, List<byte[]> documentCrls)
            throws OperationFailedException {
        try {
            var cms = new CMSSignedData(contents);
            // The current time is the default and is replaced by the token's time once a timestamp
            // attribute passes validation.
            var verificationTime = new Date();
            // For a document timestamp the contents are themselves the token, so the chain and CRL
            // checks below are skipped.
            if (pk.isTsp()) {
                validateTimestamp(contents);
                return;
            }

            var signingCertificate = new CertificateModel(pk.getSigningCertificate());
            if (!GlobalCertificateProvider.get().chainsToTrustAnchor(signingCertificate)) {
                throw new OperationFailedException(NOT_TRUSTED, new Exception("The signing certificate chain is not trusted"));
            }

            var signers = cms.getSignerInfos().getSigners();
            if (signers.size() != 1) {
                // Zero or several signers reach the generic catch and become invalid_signature.
                throw new IllegalArgumentException("Expected one CMS signer");
            }
            var signer = signers.iterator().next();
            var timestamped = false;
            if (signer.getUnsignedAttributes() != null) {
                var attributes = signer.getUnsignedAttributes().getAll(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
                if (attributes.size() > 1) {
                    throw new OperationFailedException(TIMESTAMP_NOT_VALID, new Exception("Ambiguous timestamp attributes"));
                }
                if (attributes.size() == 1) {
                    var attribute = Attribute.getInstance(attributes.get(0));
                    // The attribute must hold exactly one value, and the imprint must match,
                    // before the token is parsed at all.
                    if (attribute.getAttrValues().size() != 1 || !pk.verifyTimestampImprint()) {
                        throw new OperationFailedException(TIMESTAMP_NOT_VALID, new Exception("Invalid timestamp imprint"));
                    }
                    // The certificate is then checked as of the time stated in the token rather
                    // than now.
                    verificationTime = validateTimestamp(attribute.getAttrValues()
                            .getObjectAt(0).toASN1Primitive().getEncoded());
                    timestamped = true;
                }
            }
            var embeddedCrls = List.<byte[]>of();
            if (timestamped) {
                // Embedded and document CRLs are only used for timestamped signatures.
                embeddedCrls = new ArrayList<>(EmbeddedCrls.fromCms(contents));
                embeddedCrls.addAll(documentCrls);
            }
            // The signing certificate is checked at verificationTime, passing the CRL list built
            // above, which stays empty without a timestamp.
            GlobalCertificateProvider.get().validateCertificate(signingCertificate,
                    verificationTime, 1, embeddedCrls);
        } catch (OperationFailedException ex) {
            // Rethrowing keeps the specific keys set above instead of collapsing them into the
            // generic one.
            throw ex;
        } catch (Exception ex) {
            // Parsing errors, runtime exceptions and any other checked failure all map to the
            // invalid-signature key.
            throw new OperationFailedException("exception.signatures.verification.invalid_signature", ex);
        }
    }

    private static Date validateTimestamp(byte[] encodedToken) throws OperationFailedException {
        // Only the token's time is used; a rejected token propagates as OperationFailedException.
        return TimeStampTokenValidator.validate(encodedToken).time();
    }
}
