package md.cts.pkcs11.providers.workers.signatures;

import iaik.asn1.structures.AlgorithmID;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.xades.CRLIdentifier;
import iaik.xml.crypto.xades.CRLRef;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.CertIDV2;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.OCSPRef;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.QualifyingPropertiesFactory;
import iaik.xml.crypto.xades.SignaturePolicyIdentifier;
import iaik.xml.crypto.xades.SignatureProductionPlaceV2;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.SignedDataObjectProperties;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.SignerRoleV2;
import iaik.xml.crypto.xades.SigningCertificate;
import iaik.xml.crypto.xades.SigningCertificateV2;
import iaik.xml.crypto.xades.SigningTime;
import iaik.xml.crypto.xades.UnsignedProperties;
import iaik.xml.crypto.xades.UnsignedSignatureProperties;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.dom.DOMExtensionContext;
import iaik.xml.crypto.xades.impl.dom.properties.CounterSignatureImpl;
import iaik.xml.crypto.xades.timestamp.TimeStampProcessor;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;

import md.cts.cryptography.certificates.wrappers.CRLWrapper;
import md.cts.cryptography.crl.DerCrl;
import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.XAdES.SigningReferenceModel;
import md.cts.moldsign.transferobjects.models.XAdES.TimeStampModel;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.util.ByteArrayWrapper;
import md.cts.sim.HTTPTSPTimeStampProcessorSI;
import md.cts.sim.TimeStampRejectedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XAdES signature instance based on IAIK XSec
 */
public final class SignatureInstance {

    private static final Logger logger = LoggerFactory.getLogger(SignatureInstance.class);

    private final XSecProvider xsecProvider;
    private final SignatureFile sigFile;

    /**
     * Suffix of every Id this instance writes: a random UUID for new signatures, or the node's Id
     * for signatures read from a document.
     */
    private final String basicId;
    private final XMLSignatureFactory sfac;
    private final QualifyingPropertiesFactory qfac;

    private final KeyInfoFactory kfac;
    private String signAlgorithmName;

    /**
     * Compatibility mode: signatureMethod: "http://www.w3.org/2000/09/xmldsig#rsa-sha1"
     * digestMethod: "http://www.w3.org/2000/09/xmldsig#sha1"
     */
    private boolean legacyWebProfile;

    /**
     * Set by the node constructor, prepareSignature or setSignature. Methods reading the signature
     * need one of these first.
     */
    private XAdESSignature signature;
    private DOMValidateContext valContext;

    private SignatureInstance(XSecProvider xsecProvider, String basicId, SignatureFile sigFile) {
        logger.info("new SignatureInstance() XSecProvider={}", xsecProvider.getName());

        this.xsecProvider = xsecProvider;
        this.basicId = basicId;
        this.sigFile = sigFile;

        sfac = XMLSignatureFactory.getInstance("DOM", xsecProvider);
        qfac = QualifyingPropertiesFactory.getInstance("DOM", xsecProvider);
        kfac = KeyInfoFactory.getInstance("DOM", xsecProvider);
    }

    /**
     * @param xsecProvider Signature provider
     */
    public SignatureInstance(XSecProvider xsecProvider, SignatureFile sigFile) {
        this(xsecProvider, UUID.randomUUID().toString(), sigFile);
    }

    /**
     * @param xsecProvider Signature provider
     * @param sigNode      ds:Signature document node
     */
    public SignatureInstance(XSecProvider xsecProvider, Node sigNode, SignatureFile sigFile) throws OperationFailedException {
        // The node must carry an Id attribute, or getNamedItem returns null and this throws. Its
        // whole value becomes basicId, and every derived id is built by prefixing it.
        this(xsecProvider, sigNode.getAttributes().getNamedItem("Id").getNodeValue(), sigFile);
        valContext = new DOMValidateContext(new KeyValueKeySelector(), sigNode);
        // Only empty and "#..." references are resolved while this signature is read and
        // validated.
        valContext.setURIDereferencer(sameDocumentOnly(sfac.getURIDereferencer()));
        Iterator<Map.Entry<String, Element>> it = valContext.iterator();
        // Registers the "Id" attribute of each element already in the context's id map as an XML
        // ID, so "#..." references can find their targets.
        while (it.hasNext()) {
            Map.Entry<String, Element> object = it.next();
            Element e = object.getValue();
            valContext.setIdAttributeNS(e, null, "Id");
        }
        try {
            signature = (XAdESSignature) sfac.unmarshalXMLSignature(valContext);
        } catch (MarshalException ex) {
            throw new OperationFailedException("exception.signatures.not_valid", ex);
        }
    }

    /**
     * Wraps the given {@link URIDereferencer} so that only same-document references
     * (empty, or like "#Signature-0e3c18bd-ccf2-48ce-87cf-16f1ea44f1b7") are dereferenced.
     * Any other URI throws an exception.
     *
     * @param delegate IAIK dereferencer that does not check url
     */
    static URIDereferencer sameDocumentOnly(URIDereferencer delegate) {
        return (reference, context) -> {
            String uri = reference.getURI();
            // Null or empty means the whole document and "#..." is a fragment. Every other form,
            // including "file:/..." and http URIs, is refused.
            if (uri == null || uri.isEmpty() || uri.startsWith("#")) {
                return delegate.dereference(reference, context);
            }
            throw new URIReferenceException("External reference is not dereferenced: " + uri);
        };
    }

    /**
     * Builds the signature from the Qualifying Properties object, the given content objects,
     * SignedInfo and KeyInfo.
     *
     * @param content List of XMLObjects added after the Qualifying Properties object
     */
    public void prepareSignature(QualifyingProperties qp, List<XMLStructure> content, SignedInfo si, KeyInfo ki) {
        // The QualifyingProperties object is always the first ds:Object. Each content element must
        // be an XMLObject or the cast throws ClassCastException.
        XMLObject qpObj = sfac.newXMLObject(Collections.nCopies(1, qp), null, null, null);

        List<XMLObject> xmlObjects = new ArrayList<XMLObject>();
        xmlObjects.add(qpObj);

        for (XMLStructure structure : content) {
            xmlObjects.add((XMLObject) structure);
        }

        // These Ids are what the QualifyingProperties target and the counter-signature references
        // resolve against.
        signature = (XAdESSignature) sfac.newXMLSignature(si, ki, xmlObjects, "Signature-" + basicId, "SignatureValue-" + basicId);
    }

    /**
     * @return {@link X509Certificate} certificate stored in signature
     */
    private X509Certificate getSigningCertificate() {
        // Prefers the SigningCertificate property. On any failure it falls back to the first
        // KeyInfo certificate, or null when there is none.
        try {
            SignedSignatureProperties ssp = signature.getQualifyingProperties().getSignedProperties().getSignedSignatureProperties();
            return XadesVerifier.signingCertificate(signature, ssp);
        } catch (Exception ex) {
            // Fall back to the first certificate of the KeyInfo X509Data
            List<X509Certificate> certificates = XadesVerifier.keyInfoCertificates(signature);
            return certificates.isEmpty() ? null : certificates.get(0);
        }
    }

    /**
     * @param sig a fully created XML signature
     */
    public DOMSignContext addCounterSignature(Key key, XMLSignature sig, Node parent) throws OperationFailedException {
        // Built on the validation context, which only the node constructor sets.
        DOMExtensionContext extensionContext = new DOMExtensionContext(valContext);
        Iterator<?> it = extensionContext.iterator();
        while (it.hasNext()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();

            Element e = (Element) (entry.getValue());
            extensionContext.setIdAttributeNS(e, null, "Id");
        }

        // The counter signature is appended to this signature's unsigned properties before sig is
        // signed. sig is then signed in a context derived from the same extension context.
        CounterSignature cs = qfac.newCounterSignature(sig);

        try {
            signature.appendCounterSignature(cs, extensionContext);
        } catch (XMLSignatureException | MarshalException ex) {
            logger.error("addCounterSignature", ex);
            throw new OperationFailedException(ex);
        }

        CounterSignatureImpl.DOMCounterSignContext counterSignContext = extensionContext.createCounterSignContext(KeySelector.singletonKeySelector(key), parent);

        try {
            sig.sign(counterSignContext);
        } catch (XMLSignatureException | MarshalException ex) {
            logger.error("call", ex);
            throw new OperationFailedException(ex);
        }

        return counterSignContext;
    }

    /**
     * @param certificate signer certificate
     */
    public void addCompleteReferences(DOMSignContext context, CertificateModel certificate) throws OperationFailedException {
        // Null means no trusted path exists, and no refs are added at all.
        List<CertificateModel> path = GlobalCertificateProvider.get().buildTrustedPath(certificate);

        if (path == null) {
            throw new OperationFailedException("exception.certificate.not_trusted", new Exception("No path to a trusted CA"));
        }

        List<CertID> certRefs = new ArrayList<>();
        List<CRLRef> crlRefs = new ArrayList<>();
        try {
            // Omit the signer certificate (path[0]): it is included as the
            // SigningCertificateV2/v1 attribute of SignedSignatureProperties.
            for (int i = 1; i < path.size(); i++) {
                certRefs.add(qfac.newCertID(null,
                        path.get(i).getCertificate(),
                        sfac.newDigestMethod(getDigestMethodAlgorithmURI(), null)));
            }

            // One CRL reference per certificate below the last one of the path,
            // each validated against its direct superior.
            for (int i = 0; i + 1 < path.size(); i++) {
                CRLWrapper crl = GlobalCertificateProvider.get().getVerifiedCRL(
                        path.get(i), path.get(i + 1).getCertificate());

                if (crl == null) {
                    throw new OperationFailedException("exception.certificate.status_unavailable", new Exception("No verified CRL for " + path.get(i).getCertificate().getSubjectX500Principal().getName()));
                }

                DerCrl der = crl.getCrl();

                // The issuer name is written in RFC 2253 form.
                CRLIdentifier identifier = qfac.newCRLIdentifier(
                        der.getIssuerX500Principal().getName(X500Principal.RFC2253),
                        der.getThisUpdate(),
                        der.getCrlNumber(),
                        crl.getUri());
                crlRefs.add(qfac.newCRLRef(identifier,
                        sfac.newDigestMethod(getDigestMethodAlgorithmURI(), null),
                        der.openEncoded()));
            }
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException ex) {
            logger.error("addCompleteReferences", ex);
            throw new OperationFailedException("exception.signatures.cannot_sign", ex);
        }

        CompleteCertificateRefs compCertRefs = qfac.newCompleteCertificateRefs(certRefs, "CompleteCertificateRefs-" + basicId);                               // id
        CompleteRevocationRefs compRevRefs = qfac.newCompleteRevocationRefs(crlRefs, null, null, "CompleteRevocationRefs-" + basicId); // id

        DOMExtensionContext extensionContext = new DOMExtensionContext(context);

        try {
            // Only certificate and CRL refs are appended, with no OCSP or attribute refs.
            signature.appendValidationRefs(compCertRefs, compRevRefs, null, null, extensionContext);
        } catch (XMLSignatureException | MarshalException ex) {
            logger.error("call", ex);
            throw new OperationFailedException(ex);
        }
    }

    /**
     * @param x509Certificate signer certificate. The bytes of its serial number are reversed
     *                        and appended to the TSP url
     */
    public void addTimeStamp(DOMSignContext context, X509Certificate x509Certificate) throws OperationFailedException {
        // toByteArray is big-endian two's complement, so a sign byte may lead. A serial of 0x0102
        // gives {01, 02}, reversed to {02, 01}, and the wrapper's string form is appended to the
        // URL.
        ByteArrayWrapper reversedSerial = new ByteArrayWrapper(x509Certificate.getSerialNumber().toByteArray());
        reversedSerial.reverse();

        HTTPTSPTimeStampProcessorSI tsp = null;
        try {
            tsp = new HTTPTSPTimeStampProcessorSI(System.getProperty("md.cts.tsp.url", "http://tsp.example/timestamp/") + reversedSerial, 1200, AlgorithmID.sha256);
        } catch (MalformedURLException ex) {
            logger.error("addTimeStamp", ex);
        }

        addTimeStamp(context, tsp);
    }

    /**
     * Adds a SignatureTimeStamp obtained from the given processor.
     */
    void addTimeStamp(DOMSignContext context, TimeStampProcessor tsp) throws OperationFailedException {
        SignatureTimeStamp st;
        try {
            // The token is left null here. The processor placed in the extension context supplies
            // it while the timestamp is appended.
            st = qfac.newSignatureTimeStamp(sfac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                    "SignatureTimeStamp-" + basicId, null); // Id, TimeStampToken
        } catch (NoSuchAlgorithmException ex) {
            logger.error("addTimeStamp", ex);
            throw new OperationFailedException("exception.general.no_such_algorithm", ex);
        } catch (InvalidAlgorithmParameterException ex) {
            logger.error("addTimeStamp", ex);
            throw new OperationFailedException("exception.general.invalid_algorithm_parameter", ex);
        }

        DOMExtensionContext extensionContext = new DOMExtensionContext(context);
        // The processor reaches the append step through the context, keyed by the
        // TimeStampProcessor class name.
        extensionContext.put(TimeStampProcessor.class.getName(), tsp);

        try {
            signature.appendSignatureTimeStamp(st, extensionContext);
        } catch (XMLSignatureException | MarshalException ex) {
            logger.error("addTimeStamp", ex);
            // Prefer the specific reason carried by a rejected TSP response
            // over the bare wrapper.
            TimeStampRejectedException rejected = TimeStampRejectedException.find(ex);

            if (rejected != null) {
                throw new OperationFailedException(rejected.errorKey(), ex);
            }

            throw new OperationFailedException(ex);
        }
    }

    /**
     * Add references for a counter signature: one to the yet unsigned <code>SignedProperties</code>
     * and one to the SignatureValue of the passed {@link XAdESSignature}.
     */
    public SignedInfo prepareSignInfo(XAdESSignature originalSignature, byte[] digest) throws OperationFailedException {
        List<Reference> refs = new ArrayList<Reference>(2);

        // The CountersignedSignature reference points at the SignatureValue element by Id, so a
        // missing or blank Id cannot be countersigned.
        String originalSignatureId = originalSignature.getSignatureValue().getId();

        if (originalSignatureId == null || "".equalsIgnoreCase(originalSignatureId.trim())) {
            throw new OperationFailedException("exception.signatures.not_valid", new Exception("Cannot find Id of the signature value element"));
        }

        SignedInfo csSI = null;

        try {
            // This URI must equal the SignedProperties Id set in prepareQualifyingProperties
            // ("SignedProperties-" + basicId).
            Reference spRef = sfac.newReference("#SignedProperties-" + basicId,
                    sfac.newDigestMethod(getDigestMethodAlgorithmURI(), null),
                    null,
                    "http://uri.etsi.org/01903#SignedProperties",
                    "SignedProperties-Reference-" + basicId);

            Reference csRef = sfac.newReference("#" + originalSignatureId,
                    sfac.newDigestMethod(getDigestMethodAlgorithmURI(), null),
                    null,
                    "http://uri.etsi.org/01903#CountersignedSignature",
                    "SignedSignature-Reference-" + basicId);

            refs.add(spRef);
            refs.add(csRef);
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException ex) {
            logger.error("prepareSignInfo", ex);
            throw new OperationFailedException("exception.signatures.cannot_sign", ex);
        }

        try {
            // CanonicalizationMethod, SignatureMethod, References, Id
            csSI = sfac.newSignedInfo(sfac.newCanonicalizationMethod("http://www.w3.org/2001/10/xml-exc-c14n#", (C14NMethodParameterSpec) null),
                    sfac.newSignatureMethod(getSignatureMethodAlgorithmURI(), null),
                    refs,
                    "SignedInfo-" + basicId);
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException ex) {
            logger.error("prepareSignInfo", ex);
        }

        return csSI;
    }

    /**
     * @param legacyWebProfile {@link SignatureInstance#legacyWebProfile}
     */
    public void setLegacyWebProfile(boolean legacyWebProfile) {
        this.legacyWebProfile = legacyWebProfile;
    }

    /**
     * Kept in step with getDigestMethodAlgorithmURI. Legacy mode pairs RSA-SHA1 with SHA-1,
     * otherwise RSA-SHA256 with SHA-256.
     */
    public String getSignatureMethodAlgorithmURI() {
        return legacyWebProfile ? "http://www.w3.org/2000/09/xmldsig#rsa-sha1" : "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
    }

    public String getDigestMethodAlgorithmURI() {
        return legacyWebProfile ? "http://www.w3.org/2000/09/xmldsig#sha1" : "http://www.w3.org/2001/04/xmlenc#sha256";
    }

    public String getStandardEtsiDigestMethodAlgorithmURI() {
        return getDigestMethodAlgorithmURI().toLowerCase();
    }

    /**
     * A document to be embedded into an enveloping signature.
     *
     * @param name    document file name, becomes the DataObjectFormat description
     * @param content document bytes
     */
    public record EmbeddedDocument(String name, byte[] content) {}

    /**
     * Supplies the digest values of the document identified by the given id.
     */
    @FunctionalInterface
    public interface FileDigests {

        /**
         * @throws OperationFailedException if the document cannot be read
         */
        Collection<byte[]> digests(String objectId) throws OperationFailedException;
    }

    /**
     * Read a document with {@link Files#readAllBytes(java.nio.file.Path)}.
     *
     * @throws OperationFailedException if the file cannot be read or is empty
     */
    public static EmbeddedDocument readDocument(File file) throws OperationFailedException {
        // The full path, not only the name, becomes the document name and later the
        // DataObjectFormat description. A runtime failure such as a bad path is reported as file
        // not found, and an empty file is rejected.
        byte[] content;

        try {
            content = Files.readAllBytes(file.toPath());
        } catch (IOException | RuntimeException ex) {
            throw new OperationFailedException("exception.general.file_not_found", ex);
        }

        if (content.length == 0) {
            throw new OperationFailedException("exception.certificate.zerosizefile", new Exception("Empty file: " + file));
        }

        return new EmbeddedDocument(file.getPath(), content);
    }

    /**
     * Id of the {@code index}-th (out of {@code count}) embedded file object.
     * A single file uses the {@code FileObject-<basicId>} form.
     */
    String fileObjectId(int index, int count) {
        // Index is zero-based and the suffix one-based: with basicId "abc", count 1 gives
        // "FileObject-abc", and count 3, index 0 gives "FileObject-abc-1". prepareFileObjects and
        // prepareSignInfoEnveloping must pass the same index and count, or the reference URIs miss
        // their objects.
        return count == 1 ? "FileObject-" + basicId : "FileObject-" + basicId + "-" + (index + 1);
    }

    private String fileReferenceId(int index) {
        return "SignedFile-Reference-" + basicId + "-" + (index + 1);
    }

    /**
     * Add document references to sign the embedded files, should be called before adding Qualifying properties
     *
     * @param documents one or more embedded documents
     */
    public SignedInfo prepareSignInfoEnveloping(List<EmbeddedDocument> documents) throws OperationFailedException {
        // The SignedProperties reference comes first, then one reference per document in list
        // order. The same list order must be passed to prepareFileObjects and to
        // prepareDataObjectProperties(List).
        List<Reference> refs = new ArrayList<>(documents.size() + 1);

        try {
            Reference spRef = sfac.newReference("#SignedProperties-" + basicId,
                    sfac.newDigestMethod(getDigestMethodAlgorithmURI(), null),
                    null,
                    "http://uri.etsi.org/01903#SignedProperties",
                    "SignedProperties-Reference-" + basicId);
            refs.add(spRef);

            for (int i = 0; i < documents.size(); i++) {
                Reference sdRef = sfac.newReference("#" + fileObjectId(i, documents.size()),
                        sfac.newDigestMethod(getDigestMethodAlgorithmURI(), null),
                        null,
                        null,
                        fileReferenceId(i));
                refs.add(sdRef);
            }

            // CanonicalizationMethod, SignatureMethod, References, Id
            return sfac.newSignedInfo(sfac.newCanonicalizationMethod("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments", (C14NMethodParameterSpec) null),
                    sfac.newSignatureMethod(getSignatureMethodAlgorithmURI(), null),
                    refs,
                    "SignedInfo-" + basicId);
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException ex) {
            logger.error("", ex);
            throw new OperationFailedException("exception.signatures.cannot_sign", ex);
        }
    }

    /**
     * Add document references to sign the source file, should be called before adding Qualifying properties.
     * The dictionary key is the file, the value is its digest.
     *
     * @param files map {@link File} to it's digest
     */
    public SignedInfo prepareSignInfo(Map<File, byte[]> files) throws OperationFailedException {
        List<Reference> refs = new ArrayList<>(2);

        try {
            Reference spRef = sfac.newReference("#SignedProperties-" + basicId,
                    sfac.newDigestMethod(getDigestMethodAlgorithmURI(), null),
                    null,
                    "http://uri.etsi.org/01903#SignedProperties",
                    "SignedProperties-Reference-" + basicId);
            refs.add(spRef);

            // Only the file name goes into the URI and the reference Id, so names must be unique
            // across the map. The digest is taken as given, and the file is not read here.
            for (File inputFile : files.keySet()) {
                String fileName = inputFile.getName();
                Reference sdRef = sfac.newReference("file:/" + fileName,
                        sfac.newDigestMethod(getDigestMethodAlgorithmURI(), null),
                        null,
                        null,
                        "SignedFile-Reference-" + basicId + "-" + fileName,
                        files.get(inputFile));
                refs.add(sdRef);
            }

            // CanonicalizationMethod, SignatureMethod, References, Id
            return sfac.newSignedInfo(sfac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                    sfac.newSignatureMethod(getSignatureMethodAlgorithmURI(), null),
                    refs,
                    "SignedInfo-" + basicId);
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException ex) {
            logger.error("", ex);
            throw new OperationFailedException("exception.signatures.cannot_sign", ex);
        }
    }

    /**
     * KeyInfo holds only the signer certificate, not its chain.
     */
    public KeyInfo prepareKeyInfo(X509Certificate signerCert) {
        List<X509Certificate> x509DataContent = new ArrayList<X509Certificate>();
        x509DataContent.add(signerCert);

        X509Data x509Data = kfac.newX509Data(x509DataContent);

        List<X509Data> keyInfoContent = new ArrayList<X509Data>();
        keyInfoContent.add(x509Data);

        return kfac.newKeyInfo(keyInfoContent, "KeyInfo-" + basicId);
    }

    public QualifyingProperties prepareQualifyingProperties(X509Certificate signerCert, List<DataObjectFormat> ldof) throws OperationFailedException {
        return prepareQualifyingProperties(signerCert, ldof, null);
    }

    QualifyingProperties prepareQualifyingProperties(X509Certificate signerCert,
                                                     List<DataObjectFormat> ldof, Date signingTime) throws OperationFailedException {
        // A given time is used as-is. Null leaves the choice to the no-argument factory method.
        SigningTime st = (signingTime == null) ? qfac.newSigningTime() : qfac.newSigningTime(signingTime);
        SignedSignatureProperties ssp;
        try {
            DigestMethod digest = sfac.newDigestMethod(getDigestMethodAlgorithmURI(), null);
            // Legacy mode writes a v1 SigningCertificate. Otherwise a SigningCertificateV2 is
            // written, and the null casts select the V2 overload. The DigestMethodImpl cast needs
            // the XSec implementation that sfac returns.
            if (legacyWebProfile) {
                SigningCertificate sc = qfac.newSigningCertificate(List.of(new LegacyCertID(signerCert, (DigestMethodImpl) digest)));
                ssp = qfac.newSignedSignatureProperties(st, sc, null, null, null, null);
            } else {
                CertIDV2 certID = qfac.newCertIDV2(null, signerCert, digest, true);
                SigningCertificateV2 sc = qfac.newSigningCertificateV2(List.of(certID));
                ssp = qfac.newSignedSignatureProperties(st, sc, (SignaturePolicyIdentifier) null, (SignatureProductionPlaceV2) null, (SignerRoleV2) null, null);
            }
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException ex) {
            logger.error("", ex);
            throw new OperationFailedException("exception.signatures.cannot_sign", ex);
        }

        SignedDataObjectProperties sdop = qfac.newSignedDataObjectProperties(ldof, null, null,
                null,
                "SignedDataObjectProperties-" + basicId);

        SignedProperties sp = qfac.newSignedProperties(ssp, sdop,
                "SignedProperties-" + basicId);

        // The target must match the Id "Signature-" + basicId given in prepareSignature.
        return qfac.newQualifyingProperties(sp,
                "#Signature-" + basicId, null); // target, id
    }

    public DataObjectFormat prepareDataObjectProperties(String file) {
        String mime;
        // The suffix is checked without a dot, after lowercasing and trimming: "notes.TXT" and
        // "mytxt" both give text/plain. A null name gives application/octet-stream.
        if (file != null && file.toLowerCase().trim().endsWith("txt")) {
            mime = "text/plain";
        } else {
            mime = "application/octet-stream";
        }

        return qfac.newDataObjectFormat(file, // description
                null,                         // ObjectIdentifier
                mime,                         // MimeType
                null,                         // Encoding
                "#SignedFile-Reference-" + basicId + "-" + (file == null ? null : new File(file).getName())); // ObjectReference
    }

    /**
     * Read signer certificate from {@link XAdESSignature}.
     *
     * @return certificate if present
     */
    public CertificateModel getSigner() throws OperationFailedException {
        X509Certificate x509Certificate = getSigningCertificate();

        if (x509Certificate != null) {
            return new CertificateModel(x509Certificate);
        }

        throw new OperationFailedException("exception.signatures.certificate_not_present", null);
    }

    /**
     * Validate the signature with {@link XadesVerifier}.
     *
     * @param files per-document digest source, see {@link FileDigests}
     * @return verification result
     * @throws OperationFailedException the signature was not read from a document node,
     *                                  or verification failed
     */
    public XadesVerification validate(FileDigests files) throws OperationFailedException {
        if (valContext == null) {
            // Only signatures unmarshalled from a document node have a validation context
            throw new OperationFailedException("exception.signatures.verification.invalid_signature", new Exception("Not a signature read from a file"));
        }

        return XadesVerifier.verify(this, files);
    }

    /**
     * Unmarshalling context built from the document, internal use for signature validation.
     */
    DOMValidateContext validateContext() {
        return valContext;
    }

    /**
     * Container of the file(s) this signature was read from, internal use for signature validation.
     */
    SignatureFile signatureFile() {
        return sigFile;
    }

    /**
     * XSec provider this signature was created and read with, internal use for signature validation.
     */
    XSecProvider xsecProvider() {
        return xsecProvider;
    }

    /**
     * Digest algorithm of the first reference of the signature.
     *
     * @return digest algorithm
     */
    public String getDigestAlgorithmFromFile() throws OperationFailedException {
        // For signatures built here the first reference is the SignedProperties one, so its digest
        // method is returned.
        for (Object o : signature.getSignedInfo().getReferences()) {
            if (o instanceof Reference ref) {
                return ref.getDigestMethod().getAlgorithm();
            }
        }

        throw new OperationFailedException("exception.signatures.certificate_not_present", null);
    }

    /**
     * Id of the first embedded file object referenced by the signature.
     *
     * @return object id, or null if no reference points to a file object
     */
    public String getObjectIDFromSignedFile() {
        for (Object o : signature.getSignedInfo().getReferences()) {
            // substring(1) drops the leading "#" to give the bare object Id.
            if (o instanceof Reference ref && ref.getURI() != null && ref.getURI().startsWith("#FileObject-")) {
                return ref.getURI().substring(1);
            }
        }

        return null;
    }

    /**
     * Parse the {@link XAdESSignature} with IAIK XSec library into our model.
     *
     * @return signature model, including its counter signatures
     * @throws OperationFailedException If a counter signature cannot be read
     */
    public XAdESSignatureModel getSignatureInformation() throws OperationFailedException {
        XAdESSignatureModel model = new XAdESSignatureModel();

        model.setId(signature.getId());

        QualifyingProperties qp = signature.getQualifyingProperties();
        SignedProperties sp = qp.getSignedProperties();
        SignedSignatureProperties ssp = sp.getSignedSignatureProperties();

        if (ssp != null && ssp.getSigningTime() != null) {
            model.setTimeSigned(ssp.getSigningTime().getDate());
        }

        X509Certificate signingCertificate = getSigningCertificate();

        if (signingCertificate != null) {
            model.setSigner(new CertificateModel(signingCertificate));
        }

        List<SigningReferenceModel> references = new LinkedList<>();
        model.setSignatureFormat("Embedded");

        for (Object o : signature.getSignedInfo().getReferences()) {
            if (o instanceof Reference ref) {
                String uri = ref.getURI();

                // A bare URI such as "doc.pdf" becomes "file:/doc.pdf". Any "file:/" reference
                // marks the signature Detached. When only "#..." references, or references without
                // URI (the whole document), exist, it stays Embedded, and the SignedProperties
                // reference is listed too.
                if (uri != null && !uri.startsWith("#") && !uri.startsWith("file:/")) {
                    uri = "file:/" + uri;
                }

                if (uri != null && uri.startsWith("file:/")) {
                    model.setSignatureFormat("Detached");
                }

                references.add(new SigningReferenceModel(uri, new ByteArrayWrapper(ref.getDigestValue()).asBase64()));
            }
        }

        model.setReferences(references);

        UnsignedProperties up = qp.getUnsignedProperties();

        if (up != null) {
            UnsignedSignatureProperties usp = up.getUnsignedSignatureProperties();

            if (usp != null) {
                // Each timestamp overwrites the previous one, so the last one is kept. A later
                // certificate or revocation ref raises the type to XAdES-C whatever came first.
                for (Object o : usp.getSignatureTimeStamps()) {
                    if (o instanceof SignatureTimeStamp sts) {
                        TimeStampModel tsm = new TimeStampModel();
                        tsm.setTime(sts.getTimeStampToken().getTime());
                        X509Certificate cert = sts.getTimeStampToken().getTSACertificate();

                        tsm.setSigner(new CertificateModel(cert));

                        model.setTimestamp(tsm);
                        model.setType("XAdES-T");
                    }
                }

                if (usp.getCounterSignatures() != null) {
                    List<?> counterSignatures = up.getUnsignedSignatureProperties().getCounterSignatures();
                    List<XAdESSignatureModel> counterSignatureModels = new ArrayList<>(counterSignatures.size());
                    for (Object o : counterSignatures) {
                        if (o instanceof CounterSignature cs) {
                            // this is counter signature Id
                            String id = cs.getSignature().getId();
                            // Counter signatures are found by Id in the same signature file and
                            // read recursively. An Id that resolves to nothing is skipped without
                            // error.
                            SignatureInstance sig = sigFile.getSignatureByID(xsecProvider, id);
                            if (sig != null) {
                                counterSignatureModels.add(sig.getSignatureInformation());
                            }
                        }
                    }

                    model.setCounterSignatures(counterSignatureModels);
                }

                CompleteCertificateRefs ccr = usp.getCompleteCertificateRefs();

                if (ccr != null) {
                    // Any CertID or CRL/OCSP ref present marks the model as XAdES-C.
                    for (Object ccrObject : ccr.getCertRefs()) {
                        if (ccrObject instanceof CertID certRef) {
                            certRef.getURI();
                            certRef.getIssuerSerial();
                            certRef.getCertDigest().getDigestMethod();
                            certRef.getCertDigest().getDigestValue();

                            model.setType("XAdES-C");
                        }
                    }
                }

                CompleteRevocationRefs crr = usp.getCompleteRevocationRefs();

                if (crr != null) {
                    if (crr.getCRLRefs() != null) {
                        for (Object crrObject : crr.getCRLRefs()) {
                            if (crrObject instanceof CRLRef crrRef) {
                                crrRef.getCRLIdentifier();

                                model.setType("XAdES-C");
                            }
                        }
                    }

                    if (crr.getOCSPRefs() != null) {
                        for (Object crrObject : crr.getOCSPRefs()) {
                            if (crrObject instanceof OCSPRef ocspRef) {
                                ocspRef.getOCSPIdentifier();

                                model.setType("XAdES-C");
                            }
                        }
                    }
                }
            }
        }

        return model;
    }

    /**
     * @param parentNode parent node of signature
     * @param key signature private key
     */
    public DOMSignContext sign(PrivateKey key, Node parentNode) throws OperationFailedException {
        DOMSignContext context = new DOMSignContext(key, parentNode);
        // Standard XML DSig property: references keep their dereferenced data after signing so it
        // can be inspected.
        context.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
        context.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
        context.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");

        // Same Id registration as in the node constructor, so "#..." references resolve while
        // signing.
        Iterator<Map.Entry<String, Element>> it = context.iterator();
        while (it.hasNext()) {
            Map.Entry<String, Element> entry = it.next();

            Element e = entry.getValue();
            context.setIdAttributeNS(e, null, "Id");
        }

        try {
            signature.sign(context);
        } catch (XMLSignatureException | MarshalException ex) {
            logger.error("", ex);
            throw new OperationFailedException("exception.signatures.cannot_sign", ex);
        }

        return context;
    }

    /**
     * @return XAdESSignature
     */
    public XAdESSignature getSignature() {
        return signature;
    }

    /**
     * @param signature XAdESSignature
     */
    public void setSignature(XAdESSignature signature) {
        this.signature = signature;
    }

    /**
     * @param signAlgorithmName algorithm url string
     */
    public void setSignAlgorithmName(String signAlgorithmName) {
        this.signAlgorithmName = signAlgorithmName;
    }

    /**
     * Prepare embedded (enveloping) file objects: for each document a text node with its
     * base64 content is created in the {@link SignatureFile} document and wrapped in an XMLObject.
     *
     * @param sf        file that will contain the ds:Signature node
     * @param documents embedded documents
     * @return one FileObject-&lt;id&gt; structure per passed document
     */
    public List<javax.xml.crypto.XMLStructure> prepareFileObjects(SignatureFile sf, List<EmbeddedDocument> documents) throws OperationFailedException {
        List<javax.xml.crypto.XMLStructure> objects = new ArrayList<>(documents.size());

        for (int i = 0; i < documents.size(); i++) {
            // The text node must be created in sf's document, since DOM refuses to insert nodes
            // from another document.
            Node text = sf.getDocument().createTextNode(Base64.getEncoder().encodeToString(documents.get(i).content()));

            javax.xml.crypto.XMLStructure content = new DOMStructure(text);

            objects.add(sfac.newXMLObject(Collections.nCopies(1, content), fileObjectId(i, documents.size()), null, "UTF-8")); // Id, MimeType, Encoding
        }

        return objects;
    }

    public List<DataObjectFormat> prepareDataObjectProperties(List<EmbeddedDocument> documents) {
        List<DataObjectFormat> formats = new ArrayList<>(documents.size());

        for (int i = 0; i < documents.size(); i++) {
            String name = documents.get(i).name();
            String mime = name != null && name.toLowerCase().trim().endsWith("txt") ? "text/plain" : "application/octet-stream";

            // "#" plus the reference Id is what documentName matches when the document is read
            // back.
            formats.add(qfac.newDataObjectFormat(name, null, mime, null, "#" + fileReferenceId(i)));
        }

        return formats;
    }

    /**
     * Extract all embedded file objects the signature references, with the file names
     * taken from the signed {@link DataObjectFormat}s.
     *
     * @return embedded documents in reference order
     */
    public List<EmbeddedDocument> getEmbeddedDocuments() throws OperationFailedException {
        List<String> objectIds = new ArrayList<>();
        List<String> referenceIds = new ArrayList<>();

        for (Object o : signature.getSignedInfo().getReferences()) {
            if (o instanceof Reference ref && ref.getURI() != null && ref.getURI().startsWith("#FileObject-")) {
                objectIds.add(ref.getURI().substring(1));
                referenceIds.add(ref.getId());
            }
        }

        List<DataObjectFormat> formats = dataObjectFormats();

        List<EmbeddedDocument> documents = new ArrayList<>(objectIds.size());
        for (int i = 0; i < objectIds.size(); i++) {
            // The object text is Base64. The MIME decoder tolerates line breaks, and a blank
            // object is rejected as empty.
            String encoded = sigFile.getDataForId(objectIds.get(i));

            if (encoded == null || encoded.isBlank()) {
                throw new OperationFailedException("exception.certificate.zerosizefile", new Exception("Empty object " + objectIds.get(i)));
            }

            byte[] content;
            try {
                content = Base64.getMimeDecoder().decode(encoded);
            } catch (IllegalArgumentException ex) {
                throw new OperationFailedException("exception.signatures.not_valid", ex);
            }

            documents.add(new EmbeddedDocument(documentName(formats, referenceIds.get(i), i, objectIds.size(), objectIds.get(i)), content));
        }

        return documents;
    }

    /**
     * Any runtime failure reading the properties yields an empty list, so names fall back to
     * position or object id.
     */
    private List<DataObjectFormat> dataObjectFormats() {
        try {
            SignedDataObjectProperties properties = signature.getQualifyingProperties().getSignedProperties().getSignedDataObjectProperties();

            List<DataObjectFormat> formats = new ArrayList<>();
            if (properties != null && properties.getDataObjectFormats() != null) {
                for (Object format : properties.getDataObjectFormats()) {
                    if (format instanceof DataObjectFormat dof) {
                        formats.add(dof);
                    }
                }
            }

            return formats;
        } catch (RuntimeException ex) {
            return List.of();
        }
    }

    /**
     * Name lookup order: first the format whose ObjectReference URI is "#" plus the reference Id,
     * then the format at the same position when there are exactly as many formats as objects, else
     * the object id. For example, two objects and one unmatched format give "FileObject-abc-2" for
     * the second object.
     */
    private static String documentName(List<DataObjectFormat> formats, String referenceId, int index, int count, String fallback) {
        for (DataObjectFormat format : formats) {
            if (referenceId != null && format.getObjectReference() != null
                    && ("#" + referenceId).equals(format.getObjectReference().getURI())
                    && format.getDescription() != null) {
                return format.getDescription();
            }
        }

        // Same number of formats as objects: match them by position
        if (formats.size() == count && formats.get(index).getDescription() != null) {
            return formats.get(index).getDescription();
        }

        return fallback;
    }
}
