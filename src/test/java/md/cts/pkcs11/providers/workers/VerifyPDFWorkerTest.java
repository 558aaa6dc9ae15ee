/*
 * Tests VerifyPDFWorker on a PDF signed once in @BeforeAll with the token signer, the served TSA
 * and DSS data, then re-signed, byte-tampered or incrementally updated by each test into new
 * files. Tests only read the shared signed file and write derived copies, so the tests do not
 * depend on each other's order. verify builds the input in either mode. failure expects the
 * non-report mode to throw and returns the exception's message key. The last test creates a CA
 * unknown to the verifier through the running server's PKI.
 */
package md.cts.pkcs11.providers.workers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cargo.iso.Brand;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import md.cts.moldsign.transferobjects.models.PdfSignatureResultModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfInputModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfResponseModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.testsupport.TestPdfs;
import md.cts.testsupport.TokenPki;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.pki.PkiServer;
import stubs.pki.TestPki;

/**
 * VerifyPDFWorker on PDFs signed with the token signer through SignPDFWorker (timestamp and DSS from the
 * served PKI), in both modes.
 */
class VerifyPDFWorkerTest {

    /**
     * Message keys that appear both as exception messages and as the report's integrity code.
     */
    private static final String INVALID_SIGNATURE = "exception.signatures.verification.invalid_signature";
    private static final String DOCUMENT_MODIFIED = "exception.signatures.verification.document_modified";

    @TempDir
    static Path dir;
    /**
     * Kept so the last test can issue a stranger CA and signer from the same PKI.
     */
    private static PkiServer server;
    private static Path signed;

    @BeforeAll
    static void sign() throws Exception {
        server = TokenPki.start(false);
        System.setProperty("cargo.iso.tsa.url", server.tsaUrl());
        // One page, not PDF/A, signed invisibly; every test starts from this file.
        signed = TestPdfs.sign(TestPdfs.create(dir.resolve("in.pdf"), 1, false), dir.resolve("signed.pdf"), false);
    }

    /**
     * The tests expect failures as exceptions when report is false; when it is true they read
     * per-signature results and integrity fields from the returned model.
     */
    private static VerifyPdfResponseModel verify(Path file, boolean report) throws OperationFailedException {
        VerifyPdfInputModel input = new VerifyPdfInputModel();
        input.setSignedFile(file.toString());
        input.setReport(report);
        return new VerifyPDFWorker(input).call();
    }

    /**
     * Fails the test if no OperationFailedException is thrown; otherwise returns its message key.
     */
    private static String failure(Path file) {
        return assertThrows(OperationFailedException.class, () -> verify(file, false)).getMessage();
    }

    @Test
    void signedFileIsValidInBothModesAlsoWithASecondSignatureAndItsDss() throws Exception {
        assertTrue(verify(signed, false).isValid());
        assertEquals(1, verify(signed, true).getSignatures().size());

        // The second signature is visible and is added over the already signed file.
        VerifyPdfResponseModel twice = verify(TestPdfs.sign(signed, dir.resolve("twice.pdf"), true), true);
        assertTrue(twice.isValid());
        List<PdfSignatureResultModel> results = twice.getSignatures();
        // Results come in signing order, with names numbered from 1.
        assertEquals(List.of("Signature1", "Signature2"), results.stream().map(PdfSignatureResultModel::getName).toList());
        assertTrue(results.stream().allMatch(r -> "VALID".equals(r.getStatus())));
    }

    @Test
    void changesAfterSigningAreFound() throws Exception {
        byte[] bytes = Files.readAllBytes(signed);
        // ISO-8859-1 maps every byte to one char, so an index in the text is the same index in the
        // byte array.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        // "(Page " is six characters, so this turns "(Page 1)" into "(Page 7)" without changing
        // the length; the byte ranges still line up, and the result is an invalid signature rather
        // than a broken file.
        bytes[text.indexOf("(Page 1)") + 6] = '7'; // inside the first signed range
        Path tampered = Files.write(dir.resolve("tampered.pdf"), bytes);
        assertEquals(INVALID_SIGNATURE, failure(tampered));

        Path updated = dir.resolve("updated.pdf");
        try (PDDocument doc = PDDocument.load(signed.toFile()); OutputStream out = Files.newOutputStream(updated)) {
            PDPage page = doc.getPage(0);
            // Appends an uncompressed 50x50 filled square at 10,10 to the first page's content.
            try (PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, false)) {
                cs.addRect(10, 10, 50, 50);
                cs.fill();
            }
            // PDFBox writes an update only along a path of marked objects from the catalog
            doc.getDocumentCatalog().getCOSObject().setNeedToBeUpdated(true);
            doc.getPages().getCOSObject().setNeedToBeUpdated(true);
            page.getCOSObject().setNeedToBeUpdated(true);
            // The incremental save adds bytes after the signed range, so the signature itself
            // still verifies and the change shows up as DOCUMENT_MODIFIED.
            doc.saveIncremental(out);
        }
        assertEquals(DOCUMENT_MODIFIED, failure(updated));
        VerifyPdfResponseModel report = verify(updated, true);
        assertFalse(report.isValid());
        assertEquals(DOCUMENT_MODIFIED, report.getIntegrityCode());
        // Names the last signature made before the unsigned change.
        assertEquals("Signature1", report.getModifiedAfter());

        // A signature applied to the modified document is MODIFIED; the one before the change keeps its own result
        VerifyPdfResponseModel resigned = verify(TestPdfs.sign(updated, dir.resolve("resigned.pdf"), false), true);
        assertFalse(resigned.isValid());
        assertEquals(List.of("VALID", "MODIFIED"),
                resigned.getSignatures().stream().map(PdfSignatureResultModel::getStatus).toList());
    }

    @Test
    void untrustedSignerAndUnsignedFileAreRefused() throws Exception {
        // The worker refuses to sign with an untrusted certificate, so the stranger signs through Brand in software
        TestPki pki = server.pki();
        TestPki.Ca stranger = pki.newCa("stranger", "CN=Stranger CA, C=MD", null);
        // Valid from one minute ago for one day (86,400,000 ms), so the certificate is already
        // valid when stamped.
        TestPki.Issued signer = pki.issue(stranger, "CN=Stranger Signer, C=MD", new Date(System.currentTimeMillis() - 60_000),
                new Date(System.currentTimeMillis() + 86_400_000), TestPki.SIGNER_USAGE, TestPki.POLICY, null);
        Path untrusted = dir.resolve("untrusted.pdf");
        // Stamps the unsigned in.pdf from @BeforeAll, using the Bouncy Castle ("BC") provider.
        Brand.stamp(dir.resolve("in.pdf").toString(), untrusted.toString(), signer.key(), signer.chain(), "BC",
                1, 22, 72, null, null, "SHA-256");
        // The chain ends at a CA the verifier does not know.
        assertEquals("exception.certificate.not_trusted", failure(untrusted));

        // The original unsigned input is refused as not signed.
        assertEquals("exception.signatures.verification.not_signed", failure(dir.resolve("in.pdf")));
    }
}
