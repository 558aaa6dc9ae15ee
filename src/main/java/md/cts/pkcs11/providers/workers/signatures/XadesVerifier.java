/*
 * Checks one XAdES signature and, recursively, its counter-signatures, returning a
 * XadesVerification or throwing an OperationFailedException whose message is one of the keys
 * below. verify wraps verifyOne, which works in a fixed order. It checks the Id, the
 * QualifyingProperties Target and the SignedProperties reference, then matches the algorithms
 * against the two allow-lists. Next it picks the signer from KeyInfo through SigningCertificate
 * and installs that key on the instance's shared validate context. Only then does it check the
 * references, the SignatureValue, the signature time-stamps and the signer's status at the
 * earliest time-stamp. Counter-signatures are looked up by Id in the same signature file and pass
 * through verify again with a depth that is capped.
 */
package md.cts.pkcs11.providers.workers.signatures;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParser;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.CertIDV2;
import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.DigestAlgAndValue;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.UnsignedSignatureProperties;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.timestamp.TSPTimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.tsp.TimeStampTokenValidator;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verification of one XAdES signature: its qualifying properties, the
 * references, the signature value, the signature time-stamps, the signer
 * certificate and, recursively, its counter-signatures.
 */
final class XadesVerifier {

    /**
     * Used for the warning on each rejected signature and for issuer names that cannot be parsed.
     */
    private static final Logger logger = LoggerFactory.getLogger(XadesVerifier.class);

    /** Malformed signature or qualifying properties. */
    static final String INVALID = "exception.signatures.verification.invalid_signature";
    /** No selected file matches a signed reference. */
    static final String FILE_MISMATCH = "exception.signatures.verification.file_mismatch";
    /** Algorithm not accepted. */
    static final String WEAK_ALGORITHM = "exception.signatures.verification.weak_algorithm";
    /** SigningCertificate does not identify KeyInfo certificate. */
    static final String CERTIFICATE_MISMATCH =
            "exception.signatures.verification.signing_certificate_mismatch";
    /** No X.509 certificate available. */
    static final String CERTIFICATE_NOT_PRESENT = "exception.signatures.certificate_not_present";
    /** Structurally invalid counter-signature. */
    static final String COUNTER_SIGNATURE_INVALID =
            "exception.signatures.verification.counter_signature_invalid";
    /** A time-stamp is present but does not hold. */
    static final String TIMESTAMP_NOT_VALID = "exception.signatures.timestamp_not_valid";

    /**
     * Type values accepted on the reference to SignedProperties, in both namespace forms. A
     * reference with no Type at all is also accepted by verifyOne.
     */
    private static final Set<String> SIGNED_PROPERTIES_TYPES = Set.of(
            "http://uri.etsi.org/01903#SignedProperties",
            "http://uri.etsi.org/01903/v1.3.2#SignedProperties"
    );
    /**
     * Type the counter-signature's reference to the parent SignatureValue must carry. Unlike
     * SignedProperties, a missing Type is rejected here.
     */
    private static final Set<String> COUNTERSIGNED_TYPES = Set.of(
            "http://uri.etsi.org/01903#CountersignedSignature",
            "http://uri.etsi.org/01903/v1.3.2#CountersignedSignature"
    );
    /**
     * The top-level signature has depth 0, and verifyCounterSignature rejects a call made at depth
     * 8. Signatures at depths 0 to 8 are therefore verified, and a ninth level of
     * counter-signature fails.
     */
    private static final int MAX_COUNTER_SIGNATURE_DEPTH = 8;

    /** Accepted signature methods with the JCA key algorithm they require. */
    static final Map<String, String> SIGNATURE_METHODS = Map.of(
            "http://www.w3.org/2000/09/xmldsig#rsa-sha1", "RSA",
            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", "RSA",
            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384", "RSA",
            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512", "RSA",
            "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256", "EC",
            "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384", "EC",
            "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512", "EC"
    );

    /** Accepted reference digest methods and their JCA names. */
    static final Map<String, String> DIGEST_METHODS = Map.of(
            "http://www.w3.org/2000/09/xmldsig#sha1", "SHA-1",
            "http://www.w3.org/2001/04/xmlenc#sha256", "SHA-256",
            "http://www.w3.org/2001/04/xmldsig-more#sha384", "SHA-384",
            "http://www.w3.org/2001/04/xmlenc#sha512", "SHA-512"
    );

    static {
        // lets the RFC 2253 parser read X509IssuerName values carrying an organizationIdentifier
        RFC2253NameParser.register("organizationIdentifier", ObjectID.organizationIdentifier);
    }

    /**
     * Static helpers only; no instances.
     */
    private XadesVerifier() {
    }

    /**
     * Starts the counter-signature depth at 0 for a top-level signature.
     */
    static XadesVerification verify(SignatureInstance instance, SignatureInstance.FileDigests files)
            throws OperationFailedException {
        return verify(instance, files, 0);
    }

    /**
     * Funnels every rejection through one place so it carries the Id of the signature that failed.
     * A failure deep in a counter-signature chain passes this catch once per level, keeps its
     * message key, and gets rewrapped each time. Exceptions other than OperationFailedException
     * pass through unchanged.
     */
    private static XadesVerification verify(SignatureInstance instance,
                                            SignatureInstance.FileDigests files,
                                            int depth) throws OperationFailedException {
        // Read before the try so the catch can report it; it may be null, in which case verifyOne
        // fails on its first check.
        String id = instance.getSignature().getId();
        try {
            return verifyOne(instance, files, depth);
        } catch (OperationFailedException ex) {
            Throwable cause = ex.getCause();
            // fail() stores the readable detail as the cause's message, so it is taken from there;
            // String.valueOf turns a null cause message into "null" instead of throwing.
            String detail = cause == null ? ex.getMessage() : String.valueOf(cause.getMessage());
            logger.warn("XAdES signature {} rejected: {} ({})", id, ex.getMessage(), detail);
            throw new OperationFailedException(ex.getMessage(),
                    new XadesSignatureFailure(id, detail, cause));
        }
    }

    private static XadesVerification verifyOne(SignatureInstance instance,
                                               SignatureInstance.FileDigests files,
                                               int depth) throws OperationFailedException {
        XAdESSignature signature = instance.getSignature();
        // This one context serves the reference, SignatureValue and time-stamp validations below;
        // its key selector is set only after the signer is known.
        DOMValidateContext context = instance.validateContext();

        String id = signature.getId();
        if (id == null || id.isBlank()) {
            throw fail(INVALID, "The signature has no Id");
        }

        QualifyingProperties qp = signature.getQualifyingProperties();
        if (qp == null) {
            // a signature without QualifyingProperties is never XAdES
            throw fail(INVALID, "No QualifyingProperties");
        }
        // The Target must be "#" plus this signature's Id, e.g. Id "sig-1" requires Target
        // "#sig-1"; otherwise the properties belong to another signature.
        if (!("#" + id).equals(qp.getTarget())) {
            throw fail(INVALID,
                "QualifyingProperties Target '" + qp.getTarget() + "' does not point to this signature");
        }
        SignedProperties sp = qp.getSignedProperties();
        // The Id is required because the SignedProperties reference is found by the URI "#" + Id.
        if (sp == null || sp.getId() == null || sp.getSignedSignatureProperties() == null) {
            throw fail(INVALID, "No SignedProperties with an Id");
        }

        // Algorithms are checked before any cryptographic work, so an unlisted method fails fast
        // with WEAK_ALGORITHM.
        String signatureMethod = signature.getSignedInfo().getSignatureMethod().getAlgorithm();
        String keyAlgorithm = SIGNATURE_METHODS.get(signatureMethod);
        if (keyAlgorithm == null) {
            throw fail(WEAK_ALGORITHM, "Signature method " + signatureMethod + " is not accepted");
        }

        // First pass over the references: digestAlgorithm is called only for its exception,
        // rejecting any unlisted digest. The pass also counts references whose URI is "#" + the
        // SignedProperties Id, e.g. "#sp1" for Id "sp1".
        List<Reference> references = references(signature);
        int signedPropertiesReferences = 0;
        for (Reference ref : references) {
            digestAlgorithm(ref.getDigestMethod().getAlgorithm(), "Reference " + ref.getURI());
            if (("#" + sp.getId()).equals(ref.getURI())) {
                if (ref.getType() != null && !SIGNED_PROPERTIES_TYPES.contains(ref.getType())) {
                    throw fail(INVALID,
                        "SignedProperties reference has type " + ref.getType());
                }
                signedPropertiesReferences++;
            }
        }
        if (signedPropertiesReferences != 1) {
            // the SignedProperties must be referenced exactly once
            throw fail(INVALID,
                "SignedProperties are referenced " + signedPropertiesReferences + " times");
        }

        // Throws if KeyInfo has no certificate or SigningCertificate identifies none of them, so
        // the key below always comes from a matched certificate.
        X509Certificate signer = signingCertificate(signature, sp.getSignedSignatureProperties());
        PublicKey key = signer.getPublicKey();
        // The key algorithm must equal the one the method needs, with "ECDSA" also accepted for EC
        // methods. For example, rsa-sha256 with an EC key fails here.
        if (!keyAlgorithm.equals(key.getAlgorithm())
                && !("EC".equals(keyAlgorithm) && "ECDSA".equals(key.getAlgorithm()))) {
            throw fail(INVALID,
                "Signature method " + signatureMethod + " does not fit a " + key.getAlgorithm() + " key");
        }
        // A singleton selector makes the SignatureValue verify only against the matched signer's
        // key, whatever else KeyInfo holds.
        context.setKeySelector(KeySelector.singletonKeySelector(key));

        for (Reference ref : references) {
            String uri = ref.getURI();
            // A null URI or a non-empty URI not starting with "#" is a detached file, e.g.
            // "contract.pdf". An empty URI (whole document) or a "#..." reference is validated in
            // place.
            if (uri == null || (!uri.isEmpty() && !uri.startsWith("#"))) {
                String jca = digestAlgorithm(ref.getDigestMethod().getAlgorithm(), "Reference " + uri);
                boolean found = false;
                // files.digests supplies the selected files' digests under this algorithm. The
                // reference matches if any of them equals its DigestValue, so an empty list leads
                // to FILE_MISMATCH.
                for (byte[] digest : files.digests(jca)) {
                    found |= MessageDigest.isEqual(digest, ref.getDigestValue());
                }
                if (!found) {
                    throw fail(FILE_MISMATCH, "None of the selected files matches the signed file '" + uri + "'");
                }
                // Skips ref.validate, which would otherwise try to dereference the external URI.
                continue;
            }
            try {
                // False means the recomputed digest differs; dereference or transform errors
                // arrive as XMLSignatureException and are mapped to INVALID.
                if (!ref.validate(context)) {
                    throw fail(INVALID, "Digest of reference '" + uri + "' does not match");
                }
            } catch (XMLSignatureException ex) {
                throw new OperationFailedException(INVALID,
                    new Exception("Reference '" + uri + "' cannot be validated", ex));
            }
        }

        try {
            // Runs after all references pass and uses the key installed on the context above.
            if (!signature.getSignatureValue().validate(context)) {
                throw fail(INVALID, "SignatureValue does not verify");
            }
        } catch (XMLSignatureException ex) {
            throw new OperationFailedException(INVALID,
                new Exception("SignatureValue cannot be validated", ex));
        }

        // the signer certificate is verified as of the earliest signature
        // time-stamp of the unsigned properties, or as of now without one
        UnsignedSignatureProperties usp = qp.getUnsignedProperties() == null
            ? null : qp.getUnsignedProperties().getUnsignedSignatureProperties();
        // Each SignatureTimeStamp is fully verified, and any failing one rejects the whole
        // signature. The earliest time is kept: stamps at 10:00 and 09:00 give 09:00. Entries of
        // other types are ignored.
        Date timeStampTime = null;
        if (usp != null && usp.getSignatureTimeStamps() != null) {
            for (Object o : usp.getSignatureTimeStamps()) {
                if (o instanceof SignatureTimeStamp sts) {
                    Date time = verifyTimeStamp(sts, context);
                    if (timeStampTime == null || time.before(timeStampTime)) {
                        timeStampTime = time;
                    }
                }
            }
        }
        // With no time-stamp the current time is used; the boolean passed to XadesVerification
        // records which case applied.
        Date verificationTime = timeStampTime != null ? timeStampTime : new Date();
        // Called only after every cryptographic check has passed; its return value is not used.
        GlobalCertificateProvider.get().validateCertificate(
                new CertificateModel(signer), verificationTime, 1);

        // Counter-signatures are checked after their parent, and each result is nested in the
        // parent's result; non-CounterSignature entries are skipped.
        List<XadesVerification> counterSignatures = new ArrayList<>();
        if (usp != null && usp.getCounterSignatures() != null) {
            for (Object o : usp.getCounterSignatures()) {
                if (o instanceof CounterSignature cs) {
                    counterSignatures.add(verifyCounterSignature(instance, cs, files, depth));
                }
            }
        }

        return new XadesVerification(id, verificationTime, timeStampTime != null, counterSignatures);
    }

    /**
     * depth is the parent's depth; it is checked before any lookup, so an over-deep chain fails
     * without parsing further.
     */
    private static XadesVerification verifyCounterSignature(SignatureInstance parent,
                                                            CounterSignature cs,
                                                            SignatureInstance.FileDigests files,
                                                            int depth) throws OperationFailedException {
        if (depth >= MAX_COUNTER_SIGNATURE_DEPTH) {
            throw fail(COUNTER_SIGNATURE_INVALID, "Counter-signatures are nested too deeply");
        }
        XMLSignature nested = cs.getSignature();
        // The nested XMLSignature may be absent, which is treated like a missing Id.
        String csId = nested == null ? null : nested.getId();
        if (csId == null || csId.isBlank()) {
            throw fail(COUNTER_SIGNATURE_INVALID, "A counter-signature has no Id");
        }
        // Resolved by Id in the same signature file as a SignatureInstance, so it can take the
        // same verify path as a top-level signature.
        SignatureInstance counter = parent.signatureFile()
                .getSignatureByID(parent.xsecProvider(), csId);
        if (counter == null) {
            throw fail(COUNTER_SIGNATURE_INVALID, "Counter-signature " + csId + " not found");
        }

        // a counter-signature signs the parent's SignatureValue: one of its
        // references must point at it with the CountersignedSignature type
        String signatureValueId = parent.getSignature().getSignatureValue().getId();
        // At least one reference must carry URI "#" + the parent SignatureValue Id (e.g. "#sv1")
        // and a CountersignedSignature type. If the parent SignatureValue has no Id, this can
        // never hold and the counter-signature is rejected.
        boolean countersigns = false;
        for (Reference ref : references(counter.getSignature())) {
            countersigns |= signatureValueId != null
                    && ("#" + signatureValueId).equals(ref.getURI())
                    && ref.getType() != null
                    && COUNTERSIGNED_TYPES.contains(ref.getType());
        }
        if (!countersigns) {
            throw fail(COUNTER_SIGNATURE_INVALID,
                "Counter-signature " + csId + " does not sign SignatureValue " + signatureValueId);
        }

        // Goes through verify rather than verifyOne, so a failure is reported under the
        // counter-signature's own Id.
        return verify(counter, files, depth + 1);
    }

    /**
     * Accepts only RFC 3161 tokens. sts.validate checks the token's imprint against the signed
     * data, and the DER bytes are then passed to TimeStampTokenValidator, whose time is returned.
     */
    private static Date verifyTimeStamp(SignatureTimeStamp sts, DOMValidateContext context)
            throws OperationFailedException {
        TimeStampToken token = sts.getTimeStampToken();
        if (!(token instanceof TSPTimeStampToken rfc3161)) {
            throw fail(TIMESTAMP_NOT_VALID, "Unsupported time-stamp token");
        }
        try {
            if (!sts.validate(context)) {
                throw fail(TIMESTAMP_NOT_VALID, "Time-stamp imprint does not match the SignatureValue");
            }
        } catch (XMLSignatureException ex) {
            throw new OperationFailedException(TIMESTAMP_NOT_VALID,
                new Exception("Time-stamp imprint cannot be checked", ex));
        }
        byte[] encoded;
        try {
            // Any failure to encode the token is reported as TIMESTAMP_NOT_VALID.
            encoded = rfc3161.getDEREncoded();
        } catch (Exception ex) {
            throw new OperationFailedException(TIMESTAMP_NOT_VALID, ex);
        }
        var timeStamp = TimeStampTokenValidator.validate(encoded);
        return timeStamp.time();
    }

    /**
     * The certificate identified by the signed {@code SigningCertificate}
     * among the {@code KeyInfo} certificates - the latter is what the
     * signature cryptographically binds.
     */
    static X509Certificate signingCertificate(XAdESSignature signature,
                                              SignedSignatureProperties ssp)
            throws OperationFailedException {
        // Without any KeyInfo certificate there is nothing for SigningCertificate to point at.
        List<X509Certificate> certificates = keyInfoCertificates(signature);
        if (certificates.isEmpty()) {
            throw fail(CERTIFICATE_NOT_PRESENT, "KeyInfo contains no X.509 certificate");
        }

        Object first;
        // SigningCertificateV2 is preferred when both are present. Only the first CertID is used,
        // since it names the signer; later entries are ignored.
        if (ssp.getSigningCertificateV2() != null && !ssp.getSigningCertificateV2().getCertIDs().isEmpty()) {
            first = ssp.getSigningCertificateV2().getCertIDs().get(0);
        } else if (ssp.getSigningCertificate() != null && !ssp.getSigningCertificate().getCertIDs().isEmpty()) {
            first = ssp.getSigningCertificate().getCertIDs().get(0);
        } else {
            throw fail(CERTIFICATE_MISMATCH, "No signed SigningCertificate property");
        }

        X509Certificate match = null;
        // Every KeyInfo certificate is tested. The same certificate listed twice is tolerated
        // through equals, while two different matches are rejected as ambiguous. For example, with
        // a signer and its CA in KeyInfo, only the signer's digest matches.
        for (X509Certificate certificate : certificates) {
            if (identifies(first, certificate)) {
                if (match != null && !match.equals(certificate)) {
                    throw fail(CERTIFICATE_MISMATCH,
                        "SigningCertificate matches several KeyInfo certificates");
                }
                match = certificate;
            }
        }
        if (match == null) {
            throw fail(CERTIFICATE_MISMATCH,
                "SigningCertificate does not identify the KeyInfo certificate");
        }
        return match;
    }

    /** The X.509 certificates carried in an XML signature's KeyInfo. */
    static List<X509Certificate> keyInfoCertificates(XAdESSignature signature) {
        // Returns an empty list when KeyInfo is absent. Non-X509Data content and non-certificate
        // X509Data entries such as subject names are skipped, and document order is kept.
        List<X509Certificate> certificates = new ArrayList<>();
        KeyInfo keyInfo = signature.getKeyInfo();
        if (keyInfo == null) {
            return certificates;
        }
        for (Object o : keyInfo.getContent()) {
            if (o instanceof X509Data data) {
                for (Object c : data.getContent()) {
                    if (c instanceof X509Certificate certificate) {
                        certificates.add(certificate);
                    }
                }
            }
        }
        return certificates;
    }

    /**
     * Matches on the digest of the DER encoding first, then on serial, then on issuer. A mismatch
     * returns false, but malformed or unacceptable CertID content throws and ends the whole
     * search. V2 may omit IssuerSerialV2, while V1 requires IssuerSerial.
     */
    private static boolean identifies(Object certId, X509Certificate certificate)
            throws OperationFailedException {
        DigestAlgAndValue digest;
        BigInteger serial;
        String issuer;
        if (certId instanceof CertIDV2 v2) {
            digest = v2.getCertDigest();
            serial = v2.getIssuerSerialV2() == null ? null : v2.getIssuerSerialV2().getSerialNumber();
            issuer = v2.getIssuerSerialV2() == null ? null : v2.getIssuerSerialV2().getIssuerName();
        } else if (certId instanceof CertID v1) {
            digest = v1.getCertDigest();
            if (v1.getIssuerSerial() == null) {
                throw fail(CERTIFICATE_MISMATCH, "SigningCertificate has no IssuerSerial");
            }
            serial = v1.getIssuerSerial().getSerialNumber();
            issuer = v1.getIssuerSerial().getIssuerName();
        } else {
            throw fail(CERTIFICATE_MISMATCH, "Unsupported SigningCertificate entry");
        }
        if (digest == null || digest.getDigestMethod() == null) {
            throw fail(CERTIFICATE_MISMATCH, "SigningCertificate has no CertDigest");
        }

        // An unlisted CertDigest algorithm throws WEAK_ALGORITHM instead of returning false.
        String jca = digestAlgorithm(digest.getDigestMethod().getAlgorithm(), "SigningCertificate CertDigest");
        try {
            if (!MessageDigest.isEqual(MessageDigest.getInstance(jca).digest(certificate.getEncoded()),
                    digest.getDigestValue())) {
                return false;
            }
        } catch (CertificateEncodingException | NoSuchAlgorithmException ex) {
            throw new OperationFailedException(CERTIFICATE_MISMATCH, ex);
        }
        // serial is null only for a V2 CertID without IssuerSerialV2, and then only the digest and
        // issuer can decide.
        if (serial != null && !serial.equals(certificate.getSerialNumber())) {
            return false;
        }
        // an absent issuer cannot disprove the match
        return issuer == null || sameName(issuer, certificate);
    }

    /** Does the DN string name the certificate's issuer. */
    static boolean sameName(String name, X509Certificate certificate) {
        // The expected issuer is built from the encoded principal, so names are compared as ASN.1
        // RDNs, not as strings.
        X500Name expected = X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded());
        try {
            // BCStyle.areEqual compares RDN by RDN; a parse exception is logged at debug level and
            // falls through to the second parser.
            if (BCStyle.INSTANCE.areEqual(new X500Name(BCStyle.INSTANCE, name), expected)) {
                return true;
            }
        } catch (RuntimeException ex) {
            logger.debug("BouncyCastle cannot parse X509IssuerName '{}'", name, ex);
        }
        // falls back to IAIK's RFC 2253 parser when BouncyCastle does not
        // parse or match the name
        try {
            // Uses the organizationIdentifier registration from the static block. Any parse
            // failure yields false, which makes identifies report no match.
            Name parsed = new RFC2253NameParser(name).parse();
            return BCStyle.INSTANCE.areEqual(X500Name.getInstance(parsed.getEncoded()), expected);
        } catch (Exception ex) {
            logger.warn("Cannot parse X509IssuerName '{}'", name, ex);
            return false;
        }
    }

    /**
     * Maps a digest URI to its JCA name or throws WEAK_ALGORITHM; where only labels the message.
     */
    private static String digestAlgorithm(String uri, String where) throws OperationFailedException {
        String jca = DIGEST_METHODS.get(uri);
        if (jca == null) {
            throw fail(WEAK_ALGORITHM, where + " uses digest " + uri + ", which is not accepted");
        }
        return jca;
    }

    /**
     * Casts the SignedInfo reference list to List<Reference> for both passes in verifyOne and the
     * counter-signature check.
     */
    @SuppressWarnings("unchecked")
    private static List<Reference> references(XMLSignature signature) {
        return signature.getSignedInfo().getReferences();
    }

    /**
     * The key becomes the exception message and the detail becomes its cause's message, which
     * verify reads back. It returns rather than throws so callers write throw fail(...) and the
     * compiler sees the exit.
     */
    private static OperationFailedException fail(String key, String detail) {
        return new OperationFailedException(key, new Exception(detail));
    }
}
