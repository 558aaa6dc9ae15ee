/*
 * Makes small PDFs with PDFBox for the PDF signing tests and signs them through SignPDFWorker.
 * create writes the file, input builds a request for the TokenPki signer with the token PIN, and
 * sign runs the worker on that request. input and sign read TokenPki.signer(), so TokenPki.start
 * must have run before either of them is called.
 */
package md.cts.testsupport;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.pkcs11.providers.workers.SignPDFWorker;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Test helper for the PDF jobs: small PDFs made with PDFBox, and signing them with the TokenPki
 * signer through SignPDFWorker.
 */
public final class TestPdfs {

    private TestPdfs() { }

    /** A PDF of the given pages, each with the uncompressed text "Page n"; pdfA declares PDF/A-2B in its XMP. */
    public static Path create(Path file, int pages, boolean pdfA) throws IOException {
        // try-with-resources closes the document even when adding pages or saving fails; pages of
        // 0 or less gives a document with no pages.
        try (PDDocument doc = new PDDocument()) {
            for (int i = 1; i <= pages; i++) {
                PDPage page = new PDPage();
                doc.addPage(page);
                // false turns off compression, so each "Page n" string appears as plain text in
                // the saved file; the text starts 72 points from the left and 700 from the bottom,
                // which is 92 points below the top of PDFBox's default 612 by 792 page.
                try (PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.OVERWRITE, false)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 24);
                    cs.newLineAtOffset(72, 700);
                    cs.showText("Page " + i);
                    cs.endText();
                }
            }
            if (pdfA) {
                PDMetadata metadata = new PDMetadata(doc);
                metadata.importXMPMetadata(("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf="
                        + "\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><rdf:Description rdf:about=\"\" "
                        + "xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\" pdfaid:part=\"2\" pdfaid:conformance=\"B\"/>"
                        + "</rdf:RDF></x:xmpmeta>").getBytes(StandardCharsets.UTF_8));
                // The XMP stream is only attached when pdfA is set, before save, so it becomes
                // part of the written file.
                doc.getDocumentCatalog().setMetadata(metadata);
            }
            doc.save(file.toFile());
        }
        return file;
    }

    /** The worker's input for signing in into out with the TokenPki signer and its PIN. */
    public static SignPdfInputModel input(Path in, Path out) {
        SignPdfInputModel input = new SignPdfInputModel();
        input.setCertificate(TokenPki.signer());
        input.setOriginalFile(in.toString());
        input.setSignedFile(out.toString());
        input.setPin(SoftHsmToken.USER_PIN);
        return input;
    }

    /** Signs in into out with the TokenPki signer, without preview. */
    public static Path sign(Path in, Path out, boolean visible) throws Exception {
        // The worker runs synchronously in this thread; its first flag is false for no preview,
        // and visible is passed through.
        new SignPDFWorker(input(in, out), false, visible).call();
        return out;
    }
}
