/*
 * Checks that SignXAdESWorker, given a signature reference, adds a counter-signature inside that
 * signature instead of a new top-level one. worker() builds detached inputs in which the signature
 * file and the destination are the same path, so a second call reads and rewrites what the first
 * call wrote. The first test inspects the resulting DOM through SignatureFile, then checks it with
 * VerifySignedFileWorker and XAdESSignatureInfoWorker. The second checks that an unknown reference
 * is refused and leaves the file as it was.
 */
package md.cts.pkcs11.providers.workers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.signatures.SignatureFile;
import md.cts.testsupport.TokenPki;
import md.cts.testsupport.XadesInputs;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * A counter-signature by the token signer over an XAdES signature of the same signer.
 */
class XadesCounterSignatureTest {

    /**
     * Namespace URIs for the namespace-aware DOM lookups and comparisons below.
     */
    private static final String DS = "http://www.w3.org/2000/09/xmldsig#";
    private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";

    @TempDir
    static Path dir;
    private static CertificateModel signer;
    private static SecurityOperationProvider provider;
    private static Path document;

    @BeforeAll
    static void start() throws Exception {
        TokenPki.start(false);
        signer = TokenPki.signer();
        provider = SecurityOperationsProviderManager.getProvider(signer.getProviderId());
        document = Files.writeString(dir.resolve("contract.txt"), "the contract");
    }

    /** Signs the document into {@code out}, or counter-signs the signature {@code reference} in it. */
    private static SignXAdESWorker worker(Path out, String reference) {
        // The same path serves as signature file and destination, so a counter-signing call works
        // on the earlier output.
        SignFileInputModel input = XadesInputs.input(signer, "Detached", "SHA-256", out, out, document);
        input.setSignatureReference(reference);
        return new SignXAdESWorker(input);
    }

    @Test
    void counterSignatureSignsTheParentSignatureValue() throws Exception {
        Path out = dir.resolve("signed.xml");
        // A null reference makes an ordinary signature; its id becomes the parent.
        String parentId = worker(out, null).call().getSignatures().get(0).getId();
        List<XAdESSignatureModel> signatures = worker(out, parentId).call().getSignatures();
        // Counter-signing adds no top-level signature; the count stays at one.
        assertEquals(1, signatures.size());
        String counterId = signatures.get(0).getCounterSignatures().get(0).getId();

        // In the parent's UnsignedSignatureProperties, referencing its SignatureValue as a CountersignedSignature.
        Element counter = (Element) new SignatureFile(out.toFile()).getSignatureContainingNode(counterId);
        Element holder = (Element) counter.getParentNode();
        // Namespace and local name are joined so one comparison checks both.
        assertEquals(XADES + "CounterSignature", holder.getNamespaceURI() + holder.getLocalName());
        assertEquals("UnsignedSignatureProperties", holder.getParentNode().getLocalName());
        Element parent = (Element) new SignatureFile(out.toFile()).getSignatureContainingNode(parentId);
        String parentValueId = ((Element) parent.getElementsByTagNameNS(DS, "SignatureValue").item(0)).getAttribute("Id");
        // The second Reference of the counter-signature must point at the parent's SignatureValue.
        Element reference = (Element) counter.getElementsByTagNameNS(DS, "Reference").item(1);
        assertEquals("#" + parentValueId, reference.getAttribute("URI"));
        assertEquals("http://uri.etsi.org/01903#CountersignedSignature", reference.getAttribute("Type"));

        // Verifying the parent with the detached document lists exactly this counter-signature.
        assertEquals(List.of(counterId), new VerifySignedFileWorker(provider, out.toString(),
                List.of(document.toString()), parentId).call().getCounterSignatureIds());
        XAdESSignatureModel info = new XAdESSignatureInfoWorker(provider, out.toString()).call().getSignatures().get(0);
        assertEquals(parentId, info.getId());
        assertEquals(counterId, info.getCounterSignatures().get(0).getId());
        // The counter-signature reports the same certificate as the parent's signer.
        assertEquals(signer.getCertificate(), info.getCounterSignatures().get(0).getSigner().getCertificate());
    }

    @Test
    void unknownReferenceIsNotValid() throws Exception {
        Path out = dir.resolve("unknown.xml");
        worker(out, null).call();
        // Snapshot taken so the refused call can be shown to leave the file untouched.
        String before = Files.readString(out);
        OperationFailedException ex = assertThrows(OperationFailedException.class,
                () -> worker(out, "Signature-unknown").call());
        assertEquals("exception.signatures.not_valid", ex.getMessage());
        // The failed counter-signing left the file's text exactly as it was.
        assertEquals(before, Files.readString(out));
    }
}
