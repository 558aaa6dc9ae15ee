/*
 * Tests that SignXAdESWorker writes XAdES-T and XAdES-C signatures with the token signer against
 * the served test PKI, and that it fails with a message key and no output file when the timestamp
 * authority answers wrongly or not at all. start runs once for the class: it starts the PKI and
 * token through TokenPki, writes the document to sign, and points the md.cts.tsp.url system
 * property at the server's TSA. The helpers input, sign and failure all build the same detached
 * SHA-256 request, so the tests differ only in format and output path. The server, its answer
 * flags and the system property are shared by every test, so each test that changes them restores
 * them in a finally block.
 */
package md.cts.pkcs11.providers.workers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.asn1.structures.AlgorithmID;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.xades.timestamp.TimeStampException;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.OctetStreamData;

import md.cts.cryptography.providers.CertificateProvider;
import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.VerifySignedFileResponseModel;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.signatures.SignatureFile;
import md.cts.pkcs11.providers.workers.signatures.SignatureInstance;
import md.cts.sim.HTTPTSPTimeStampProcessorSI;
import md.cts.testsupport.TokenPki;
import md.cts.testsupport.XadesInputs;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.pki.PkiServer;
import stubs.pki.TestPki;

/**
 * XAdES-T (a SignatureTimeStamp from the TSA of the served test PKI) and XAdES-C (complete certificate and
 * revocation references), signed with the token signer.
 */
class XadesTimestampTest {

    /**
     * Every element lookup below goes through getElementsByTagNameNS with this namespace, so it
     * matches on namespace and local name whatever prefix the writer chose.
     */
    private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";

    @TempDir
    static Path dir;
    private static PkiServer server;
    private static CertificateModel signer;
    private static Path document;

    @BeforeAll
    static void start() throws Exception {
        // false loads SoftHSM directly rather than through the slot filter; TokenPki starts only
        // on its first call in the JVM and returns the same server afterwards.
        server = TokenPki.start(false);
        signer = TokenPki.signer();
        document = Files.writeString(dir.resolve("contract.txt"), "the contract");
        // The URL gets a trailing slash; tsaDownIsReportedAndWritesNoFile swaps this property and
        // then restores exactly this value, so both places must build it the same way.
        System.setProperty("md.cts.tsp.url", server.tsaUrl() + "/");
    }

    private static SignFileInputModel input(String format, Path out) {
        // out is passed both as the signature file to add to and as the destination, with the
        // document signed detached.
        SignFileInputModel input = XadesInputs.input(signer, "Detached", "SHA-256", out, out, document);
        input.setSignFormat(format);
        return input;
    }

    private static XAdESSignatureModel sign(String format, Path out) throws Exception {
        // call runs the worker in this thread; since every test uses its own out, the file must
        // hold exactly the one new signature.
        List<XAdESSignatureModel> signatures = new SignXAdESWorker(input(format, out)).call().getSignatures();
        assertEquals(1, signatures.size());
        return signatures.get(0);
    }

    private static String failure(String format, Path out) {
        // The worker must throw OperationFailedException; its message is a key such as
        // exception.signatures.tsa_unavailable, which the tests compare directly.
        return assertThrows(OperationFailedException.class, () -> new SignXAdESWorker(input(format, out)).call())
                .getMessage();
    }

    @Test
    void xadesTIsVerifiedAtItsTimeStamp() throws Exception {
        Path out = dir.resolve("t.xml");
        XAdESSignatureModel model = sign("XAdES-T", out);
        assertEquals("XAdES-T", model.getType());
        // The timestamp's signer must be the certificate of the served PKI's TSA, which shows that
        // the token came from the server this class set up.
        assertEquals(server.pki().tsa.cert(), model.getTimestamp().getSigner().getCertificate());
        assertTrue(Files.readString(out).contains("SignatureTimeStamp"));

        // The provider is looked up from the signer's provider id, the detached document is handed
        // over separately, and the model's id selects which signature in the file to verify.
        VerifySignedFileResponseModel verified = new VerifySignedFileWorker(
                SecurityOperationsProviderManager.getProvider(signer.getProviderId()), out.toString(),
                List.of(document.toString()), model.getId()).call();
        assertTrue(verified.isValid());
        assertTrue(verified.isTimeStamped());
        // Equal times show that the signature was checked at the time of its timestamp rather than
        // at the current time.
        assertEquals(model.getTimestamp().getTime(), verified.getVerificationTime());
    }

    @Test
    void xadesCRefersToThePathAndItsCrls() throws Exception {
        Path out = dir.resolve("c.xml");
        XAdESSignatureModel model = sign("XAdES-C", out);
        assertEquals("XAdES-C", model.getType());
        // The written file is parsed back and the first UnsignedSignatureProperties is taken; if
        // there is none, item(0) is null and the next line fails with a NullPointerException.
        Element usp = (Element) new SignatureFile(out.toFile()).getDocument()
                .getElementsByTagNameNS(XADES, "UnsignedSignatureProperties").item(0);
        // The path above the signer (issuing CA, root), and the CRL of each CA that issued a member of it.
        assertEquals(1, usp.getElementsByTagNameNS(XADES, "SignatureTimeStamp").getLength());
        Element certRefs = (Element) usp.getElementsByTagNameNS(XADES, "CompleteCertificateRefs").item(0);
        assertEquals(2, certRefs.getElementsByTagNameNS(XADES, "Cert").getLength());
        NodeList crls = usp.getElementsByTagNameNS(XADES, "CRLIdentifier");
        assertEquals(2, crls.getLength());
        // Order is checked as well: the issuing CA's CRL must come first and the root's second.
        assertEquals(server.crlUrl(server.pki().issuing), ((Element) crls.item(0)).getAttribute("URI"));
        assertEquals(server.crlUrl(server.pki().root), ((Element) crls.item(1)).getAttribute("URI"));
    }

    @Test
    void wrongTsaAnswersAreRejected() throws Exception {
        // The flags are switched one at a time, and the finally block clears all three, so a
        // failed assertion cannot leave the shared server answering wrongly for later tests.
        try {
            server.wrongNonce = true;
            assertEquals("exception.signatures.timestamp_not_valid", failure("XAdES-T", dir.resolve("nonce.xml")));
            server.wrongNonce = false;
            server.wrongImprint = true;
            assertEquals("exception.signatures.timestamp_not_valid", failure("XAdES-T", dir.resolve("imprint.xml")));
            server.wrongImprint = false;
            // a refusal without failure info
            server.rejecting = true;
            // The refusal case bypasses the worker and calls the TSP processor directly on a
            // one-byte input, with the same URL form as the system property.
            HTTPTSPTimeStampProcessorSI tsp = new HTTPTSPTimeStampProcessorSI(server.tsaUrl() + "/", 0, AlgorithmID.sha256);
            assertThrows(TimeStampException.class,
                    () -> tsp.timeStamp(new OctetStreamData(new ByteArrayInputStream(new byte[] {1}))));
        } finally {
            server.wrongNonce = false;
            server.wrongImprint = false;
            server.rejecting = false;
        }
        // These checks run after the flags are cleared: a rejected timestamp must leave no
        // signature file behind.
        assertFalse(Files.exists(dir.resolve("nonce.xml")));
        assertFalse(Files.exists(dir.resolve("imprint.xml")));
    }

    @Test
    void tsaDownIsReportedAndWritesNoFile() throws Exception {
        // A second server on the same PKI is started and stopped at once, so its TSA URL names a
        // server that no longer runs.
        PkiServer down = PkiServer.start(server.pki());
        down.stop();
        System.setProperty("md.cts.tsp.url", down.tsaUrl() + "/");
        try {
            assertEquals("exception.signatures.tsa_unavailable", failure("XAdES-T", dir.resolve("down.xml")));
        } finally {
            System.setProperty("md.cts.tsp.url", server.tsaUrl() + "/");
        }
        assertFalse(Files.exists(dir.resolve("down.xml")));
    }

    @Test
    void noVerifiedCrlMeansStatusUnavailable() throws Exception {
        // A CA under the issuing CA, known to the program but whose CRL is no longer published.
        TestPki pki = server.pki();
        TestPki.Ca unpublished = pki.newCa("unpublished", "CN=Unpublished CA, C=MD", pki.issuing);
        // Valid from one minute ago (60,000 ms) until 60,000,000 ms ahead, about 16.7 hours, so
        // the holder is inside its validity period when it is checked.
        TestPki.Issued holder = pki.issue(unpublished, "CN=Holder, C=MD", new Date(System.currentTimeMillis() - 60_000),
                new Date(System.currentTimeMillis() + 60_000_000), TestPki.SIGNER_USAGE, TestPki.POLICY, null);
        // The CA is dropped from pki.cas only after the holder has been issued, because issuing
        // needs the CA.
        pki.cas.remove(unpublished);
        // This provider lists the unpublished CA, so the program knows it as a certificate; it is
        // removed in the finally block by the same id that getId returns.
        GlobalCertificateProvider.get().registerProvider(new CertificateProvider() {
            public String getId() {
                return "unpublished";
            }

            public Collection<CertificateModel> getCertificates(boolean privateKeyExists) {
                return List.of(new CertificateModel(unpublished.cert));
            }

            public void refreshCertificates() { }
        }, false);
        try {
            // A new signature in an empty SignatureFile lets addCompleteReferences run directly on
            // the holder, with no signing and with null as its first argument.
            SignatureInstance signature = new SignatureFile().createNewSignature(new XSecProvider());
            OperationFailedException ex = assertThrows(OperationFailedException.class,
                    () -> signature.addCompleteReferences(null, new CertificateModel(holder.cert())));
            assertEquals("exception.certificate.status_unavailable", ex.getMessage());
        } finally {
            GlobalCertificateProvider.get().removeProvider("unpublished");
        }
    }
}
