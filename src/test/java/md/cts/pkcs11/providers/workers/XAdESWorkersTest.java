/*
 * Exercises the XAdES workers with a token signer: SignXAdESWorker in detached, enveloping and
 * added-signature modes, XAdESSignatureInfoWorker, VerifySignedFileWorker and
 * DeleteSignatureWorker. start() prepares once the PKI, the signer's certificate model, the
 * provider matching that signer, and a directory holding an embedded document; all tests share
 * these and write files under distinct names. sign and enveloping build inputs through
 * XadesInputs, verify names the signature by id and passes the detached files, and failure returns
 * the expected exception's message key. The rejection test edits a valid signature's XML as text,
 * writing each variant to its own file.
 */
package md.cts.pkcs11.providers.workers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.DeleteSignatureInputModel;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.VerifySignedFileResponseModel;
import md.cts.moldsign.transferobjects.models.XAdES.SigningReferenceModel;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.testsupport.TokenPki;
import md.cts.testsupport.XadesInputs;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * XAdES signing (detached, enveloping, over a signature file, legacy web profile), signature
 * information, verification against files and deletion; with the SoftHSM signer.
 */
class XAdESWorkersTest {

    private static CertificateModel signer;
    /**
     * Looked up from the signer's provider id, so info, verify and delete use the same provider
     * that signed.
     */
    private static SecurityOperationProvider secProvider;
    private static Path dir;
    private static Path doc;

    @BeforeAll
    static void start() throws Exception {
        TokenPki.start(false);
        signer = TokenPki.signer();
        secProvider = SecurityOperationsProviderManager.getProvider(signer.getProviderId());
        // One directory for the whole class; each test uses its own file names so outputs do not
        // collide.
        dir = Files.createTempDirectory("xades");
        doc = Files.writeString(dir.resolve("doc.txt"), "the embedded document");
    }

    /**
     * A null type is used when the signature is added over an existing signature file; otherwise
     * "none.xml" stands for a signature file that is never created. The requester is set after
     * XadesInputs builds the input.
     */
    private static XadesSignatureModelContainer sign(String out, String type, String algorithm, String requester,
                                                     Path signatureFile, Path... files) throws Exception {
        SignFileInputModel input = XadesInputs.input(signer, type, algorithm, signatureFile, dir.resolve(out), files);
        input.setRequester(requester);
        return new SignXAdESWorker(input).call();
    }

    /**
     * Embeds the shared document into a new signature file named out.
     */
    private static XadesSignatureModelContainer enveloping(String out) throws Exception {
        return sign(out, "Enveloping", "SHA-256", null, dir.resolve("none.xml"), doc);
    }

    /**
     * With no files, an enveloped or embedded signature is checked on its own content; the id
     * picks one signature in the file.
     */
    private static VerifySignedFileResponseModel verify(Path signatureFile, String id, Path... files) throws Exception {
        return new VerifySignedFileWorker(secProvider, signatureFile.toString(),
                Arrays.stream(files).map(Path::toString).toList(), id).call();
    }

    private static String failure(Executable executable) {
        return assertThrows(OperationFailedException.class, executable).getMessage();
    }

    /**
     * Base64 of the SHA-256 digest, the form in which the reference digest values are compared.
     */
    private static String sha256(Path file) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
    }

    @Test
    void signsTwoFilesDetached() throws Exception {
        Path a = Files.writeString(dir.resolve("a.txt"), "first file");
        Path b = Files.writeString(dir.resolve("b.bin"), "second file");
        XAdESSignatureModel model = sign("detached.xml", "Detached", "SHA-256", null, dir.resolve("none.xml"), a, b)
                .getSignatures().get(0);

        assertEquals("Detached", model.getSignatureFormat());
        // Each reference as "uri digest", so URI and digest are matched together.
        List<String> refs = model.getReferences().stream().map(r -> r.getUri() + " " + r.getDigestValue()).toList();
        // The URI carries only the file name after file:/, not the directory.
        assertTrue(refs.contains("file:/a.txt " + sha256(a)), refs::toString);
        assertTrue(refs.contains("file:/b.bin " + sha256(b)), refs::toString);
        // each DataObjectFormat points at its file's ds:Reference
        String basicId = model.getId().substring("Signature-".length());
        assertTrue(Files.readString(dir.resolve("detached.xml"))
                .contains("ObjectReference=\"#SignedFile-Reference-" + basicId + "-a.txt\""));
        // The detached files are passed in the order they were signed.
        assertTrue(verify(dir.resolve("detached.xml"), model.getId(), a, b).isValid());
    }

    @Test
    void signsEnvelopingAndAddsASignatureOverTheSignatureFile() throws Exception {
        Path first = dir.resolve("enveloping.xml");
        String firstId = enveloping("enveloping.xml").getSignatures().get(0).getId();
        assertTrue(verify(first, firstId).isValid());

        // Signs enveloping.xml as both the signature file and the data, writing two.xml with the
        // original signature and a new one; both are then reported as Embedded.
        List<XAdESSignatureModel> both = sign("two.xml", null, "SHA-256", null, first, first).getSignatures();
        assertEquals(2, both.size());
        for (XAdESSignatureModel model : both) {
            assertEquals("Embedded", model.getSignatureFormat());
            assertTrue(verify(dir.resolve("two.xml"), model.getId()).isValid());
        }
    }

    @Test
    void withoutDestinationTheSignatureFileIsWrittenAndReported() throws Exception {
        Path target = dir.resolve("in-place.xml");
        SignFileInputModel input = XadesInputs.input(signer, "Enveloping", "SHA-256", target, target, doc);
        // With no destination the worker writes the signature file itself and reports that path as
        // the file location.
        input.setDestinationFile(null);
        assertEquals(target.toString(), new SignXAdESWorker(input).call().getFileLocation());
        assertTrue(Files.exists(target));
    }

    @Test
    void namedRequesterAskingSha1GetsTheLegacyWebProfileOthersSha256() throws Exception {
        Path file = Files.writeString(dir.resolve("legacy.txt"), "legacy");
        // Requester "web" with SHA-1 gets RSA-SHA1 and the older SigningCertificate element with
        // issuer names.
        String legacyId = sign("legacy.xml", "Detached", "SHA-1", "web", dir.resolve("none.xml"), file)
                .getSignatures().get(0).getId();
        String legacy = Files.readString(dir.resolve("legacy.xml"));
        assertTrue(legacy.contains("Algorithm=\"http://www.w3.org/2000/09/xmldsig#rsa-sha1\""));
        assertTrue(legacy.contains("<xades:SigningCertificate>") && legacy.contains("X509IssuerName>"));
        assertTrue(verify(dir.resolve("legacy.xml"), legacyId, file).isValid());

        // The same SHA-1 request without that requester is signed with RSA-SHA256 and
        // SigningCertificateV2.
        sign("sha1.xml", "Detached", "SHA-1", null, dir.resolve("none.xml"), file);
        String other = Files.readString(dir.resolve("sha1.xml"));
        assertTrue(other.contains("Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\""));
        assertTrue(other.contains("<xades:SigningCertificateV2>"));
    }

    @Test
    void readsSignatureInformation() throws Exception {
        enveloping("info.xml");
        XadesSignatureModelContainer info = new XAdESSignatureInfoWorker(secProvider, dir.resolve("info.xml").toString()).call();

        XAdESSignatureModel model = info.getSignatures().get(0);
        assertEquals(signer.getCertificate().getSerialNumber(), model.getSigner().getCertificate().getSerialNumber());
        assertNotNull(model.getTimeSigned());
        assertEquals("Embedded", model.getSignatureFormat());
        assertEquals("XAdES-BES", model.getType());
        List<String> uris = model.getReferences().stream().map(SigningReferenceModel::getUri).toList();
        // The signed properties come first and the embedded file object second.
        assertTrue(uris.get(0).startsWith("#SignedProperties-") && uris.get(1).startsWith("#FileObject-"), uris::toString);
        // The encoded data is the base64 of the embedded document's bytes.
        assertEquals(Base64.getEncoder().encodeToString(Files.readAllBytes(doc)), info.getEncodedData());
    }

    @Test
    void rejectsChangedFilesPropertiesValuesUnknownIdsAndVerifierRules() throws Exception {
        Path file = Files.writeString(dir.resolve("c.txt"), "checked");
        String id = sign("checked.xml", "Detached", "SHA-256", null, dir.resolve("none.xml"), file)
                .getSignatures().get(0).getId();
        Path signed = dir.resolve("checked.xml");
        String xml = Files.readString(signed);
        VerifySignedFileResponseModel ok = verify(signed, id, file);
        // Verifies without a timestamp yet still reports a verification time.
        assertTrue(ok.isValid() && !ok.isTimeStamped() && ok.getVerificationTime() != null);

        Path changed = Files.writeString(dir.resolve("changed.txt"), "checked!");
        // Different content under another file name is reported as a file mismatch.
        assertEquals("exception.signatures.verification.file_mismatch", failure(() -> verify(signed, id, changed)));
        // An unknown id gives this literal message rather than a message key.
        assertEquals("signature not found", failure(() -> verify(signed, "Signature-unknown", file)));

        // Rewrites the first digit of the signing time to 1, changing a signed property.
        String time = xml.replaceFirst("<xades:SigningTime>(\\d)", "<xades:SigningTime>1");
        String value = flip(xml, "<ds:SignatureValue");
        // Swaps the first SHA-256 digest method for SHA-224, which is reported as a weak algorithm
        // rather than an invalid signature.
        String weak = xml.replaceFirst("xmlenc#sha256", "xmldsig-more#sha224");
        // Changes the signing certificate's digest while leaving the certificate itself as it was.
        String certificate = flip(xml, "<xades:CertDigest>");
        // Gives the KeyInfo element's Id the SignedInfo- prefix; the verifier reports it as a
        // duplicate id.
        String duplicate = xml.replaceFirst("Id=\"KeyInfo-", "Id=\"SignedInfo-");
        assertEquals("exception.signatures.verification.invalid_signature", failure(() -> verify(edit(time), id, file)));
        assertEquals("exception.signatures.verification.invalid_signature", failure(() -> verify(edit(value), id, file)));
        assertEquals("exception.signatures.verification.weak_algorithm", failure(() -> verify(edit(weak), id, file)));
        assertEquals("exception.signatures.verification.signing_certificate_mismatch",
                failure(() -> verify(edit(certificate), id, file)));
        assertEquals("exception.signatures.verification.duplicate_id", failure(() -> verify(edit(duplicate), id, file)));
    }

    /** Changes the first base64 character of the DigestValue or SignatureValue after the marker. */
    private static String flip(String xml, String marker) {
        // Finds the marker, then the next "Value" after it, then the '>' closing that tag; for
        // "<ds:SignatureValue Id=\"x\">MIIB" the index lands on M. That character becomes A, or B
        // when it already is A, so the text always changes.
        int at = xml.indexOf('>', xml.indexOf("Value", xml.indexOf(marker) + 1)) + 1;
        return xml.substring(0, at) + (xml.charAt(at) == 'A' ? 'B' : 'A') + xml.substring(at + 1);
    }

    private static Path edit(String xml) throws Exception {
        // Each edit gets a fresh temporary file, so variants never overwrite each other or the
        // valid signature.
        return Files.writeString(Files.createTempFile(dir, "edited", ".xml"), xml);
    }

    @Test
    void deletesTheNamedSignatureAndListsTheOthers() throws Exception {
        Path first = dir.resolve("tobedeleted.xml");
        enveloping("tobedeleted.xml");
        // tobedeleted2.xml holds the enveloping signature first and the added one second.
        List<XAdESSignatureModel> both = sign("tobedeleted2.xml", null, "SHA-256", null, first, first).getSignatures();
        String gone = both.get(0).getId();
        String kept = both.get(1).getId();

        DeleteSignatureInputModel input = new DeleteSignatureInputModel();
        input.setSignatureFile(dir.resolve("tobedeleted2.xml").toString());
        input.setSignatureReference(gone);
        input.setDestinationFile(dir.resolve("deleted.xml").toString());
        // Deletes by id, writes the result to the destination file, and returns the signatures
        // left.
        List<XAdESSignatureModel> left = new DeleteSignatureWorker(secProvider, input).call().getSignatures();

        assertEquals(List.of(kept), left.stream().map(XAdESSignatureModel::getId).toList());
        String written = Files.readString(dir.resolve("deleted.xml"));
        assertFalse(written.contains("Id=\"" + gone + "\""));
        assertTrue(written.contains("Id=\"" + kept + "\""));
    }
}
