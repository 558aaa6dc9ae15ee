// Stand-in for IAIK's iaik.xml.crypto.xades.QualifyingPropertiesFactory (IAIK XML security can't be had): makes the
// XAdES 1.3.2 properties the callers use, as DOM structures.
package iaik.xml.crypto.xades;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.XMLSignature;

import iaik.xml.crypto.xades.impl.dom.properties.CertIDImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CounterSignatureImpl;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;

/**
 * Unlike the IAIK factory, which takes a signature policy, production place and signer role as
 * signed signature properties, this stub throws UnsupportedOperationException when any of them is
 * given. It also rejects object identifiers, commitment types, data object time-stamps and other
 * revocation refs, and drops those arguments otherwise.
 */
public class QualifyingPropertiesFactory {

    private final Provider provider;

    private QualifyingPropertiesFactory(Provider provider) {
        this.provider = provider;
    }

    /** Only the "DOM" mechanism exists. */
    public static QualifyingPropertiesFactory getInstance(String mechanismType, Provider provider) {
        if (!"DOM".equals(mechanismType)) {
            throw new NoSuchMechanismException("Mechanism " + mechanismType + " not available");
        }
        return new QualifyingPropertiesFactory(provider);
    }

    public Provider getProvider() {
        return provider;
    }

    private static void unsupported(boolean given, String what) {
        if (given) {
            throw new UnsupportedOperationException(what + " are not supported");
        }
    }

    public QualifyingProperties newQualifyingProperties(SignedProperties signedProperties, String target, String id) {
        return new QualifyingProperties(signedProperties, null, target, id);
    }

    public SignedProperties newSignedProperties(SignedSignatureProperties ssp, SignedDataObjectProperties sdop,
                                                String id) {
        return new SignedProperties(ssp, sdop, id);
    }

    public SignedSignatureProperties newSignedSignatureProperties(SigningTime signingTime,
            SigningCertificate signingCertificate, SignaturePolicyIdentifier policy,
            SignatureProductionPlaceV2 productionPlace, SignerRoleV2 signerRole, String id) {
        unsupported(policy != null || productionPlace != null || signerRole != null, "Policy, place and role");
        return new SignedSignatureProperties(signingTime, signingCertificate, null, id);
    }

    public SignedSignatureProperties newSignedSignatureProperties(SigningTime signingTime,
            SigningCertificateV2 signingCertificate, SignaturePolicyIdentifier policy,
            SignatureProductionPlaceV2 productionPlace, SignerRoleV2 signerRole, String id) {
        unsupported(policy != null || productionPlace != null || signerRole != null, "Policy, place and role");
        return new SignedSignatureProperties(signingTime, null, signingCertificate, id);
    }

    /** The signing time as of now. */
    public SigningTime newSigningTime() {
        return new SigningTime(new Date());
    }

    public SigningTime newSigningTime(Date date) {
        return new SigningTime(date);
    }

    public SigningCertificate newSigningCertificate(List<? extends CertID> certIDs) {
        return new SigningCertificate(certIDs);
    }

    public SigningCertificateV2 newSigningCertificateV2(List<CertIDV2> certIDs) {
        return new SigningCertificateV2(certIDs);
    }

    public CertID newCertID(String uri, X509Certificate certificate, DigestMethod digestMethod) {
        return new CertIDImpl(uri, certificate, digestMethod);
    }

    /** @param withIssuerSerial whether IssuerSerialV2 is written */
    public CertIDV2 newCertIDV2(String uri, X509Certificate certificate, DigestMethod digestMethod,
                                boolean withIssuerSerial) {
        return new CertIDV2(uri, certificate, digestMethod, withIssuerSerial);
    }

    /** @param objectIdentifier not supported, must be null */
    public DataObjectFormat newDataObjectFormat(String description, Object objectIdentifier, String mimeType,
                                                String encoding, String objectReference) {
        unsupported(objectIdentifier != null, "ObjectIdentifiers");
        return new DataObjectFormat(description, mimeType, encoding, objectReference);
    }

    /** Commitment types and data object time-stamps are not supported and must be null or empty. */
    public SignedDataObjectProperties newSignedDataObjectProperties(List<DataObjectFormat> dataObjectFormats,
            List<?> commitmentTypeIndications, List<?> allDataObjectsTimeStamps,
            List<?> individualDataObjectsTimeStamps, String id) {
        unsupported(!isEmpty(commitmentTypeIndications) || !isEmpty(allDataObjectsTimeStamps)
                || !isEmpty(individualDataObjectsTimeStamps), "Commitment types and data object time-stamps");
        return new SignedDataObjectProperties(dataObjectFormats, id);
    }

    private static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    public CounterSignature newCounterSignature(XMLSignature signature) {
        return new CounterSignatureImpl(signature);
    }

    /** @param token the token, or null to get one from the context's TimeStampProcessor when appended */
    public SignatureTimeStamp newSignatureTimeStamp(CanonicalizationMethod canonicalizationMethod, String id,
                                                    TimeStampToken token) {
        return new SignatureTimeStamp(canonicalizationMethod.getAlgorithm(), id, token);
    }

    public CRLIdentifier newCRLIdentifier(String issuer, Date issueTime, BigInteger number, String uri) {
        return new CRLIdentifier(issuer, issueTime, number, uri);
    }

    /** @param crl the encoded CRL, read and closed */
    public CRLRef newCRLRef(CRLIdentifier crlIdentifier, DigestMethod digestMethod, InputStream crl) {
        return CRLRef.of(crlIdentifier, digestMethod, crl);
    }

    public CompleteCertificateRefs newCompleteCertificateRefs(List<? extends CertID> certRefs, String id) {
        return new CompleteCertificateRefs(certRefs, id);
    }

    /** @param otherRefs not supported, must be null or empty */
    public CompleteRevocationRefs newCompleteRevocationRefs(List<CRLRef> crlRefs, List<OCSPRef> ocspRefs,
                                                            List<?> otherRefs, String id) {
        unsupported(!isEmpty(otherRefs), "Other revocation refs");
        return new CompleteRevocationRefs(crlRefs, ocspRefs, id);
    }
}
