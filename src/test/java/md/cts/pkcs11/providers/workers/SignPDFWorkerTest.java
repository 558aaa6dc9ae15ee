/*
 * Exercises SignPDFWorker end to end against a token signer and a locally served PKI with a
 * timestamp authority, keeping every input and output in one temporary directory shared by the
 * class. start() runs once and sets two JVM-wide properties before any worker runs. The first test
 * signs a PDF/A input twice and inspects the result with PDFBox and Bouncy Castle. The second
 * checks the refusal message keys. The third runs the signing worker on a background thread,
 * catches its preview window, and drives it with clicks dispatched on the Swing event thread,
 * using find to locate the controls.
 */
package md.cts.pkcs11.providers.workers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import md.cts.ghesar.PdfDraw;
import md.cts.ghesar.PdfView;
import md.cts.moldsign.transferobjects.models.SignPdfResponseModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfInputModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.testsupport.TestPdfs;
import md.cts.testsupport.TokenPki;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SignPDFWorker with the SoftHSM token signer, the served TSA, OCSP and CRLs; needs a display (Xvfb).
 */
class SignPDFWorkerTest {

    @TempDir
    static Path dir;

    /**
     * Both properties are global to the JVM, so setting them once here makes every worker in this
     * class use the served TSA and a home inside the temporary directory.
     */
    @BeforeAll
    static void start() throws Exception {
        System.setProperty("user.home", dir.toString()); // the preview keeps its position under the home
        System.setProperty("cargo.iso.tsa.url", TokenPki.start(false).tsaUrl());
    }

    @Test
    void signsPdfAInvisiblyThenVisiblyWithTimestampAndLtvData() throws Exception {
        Path pdfA = TestPdfs.create(dir.resolve("a.pdf"), 1, true);
        // The first signature is invisible (false) and the second visible (true); the field checks
        // below rely on that order by index.
        Path twice = TestPdfs.sign(TestPdfs.sign(pdfA, dir.resolve("once.pdf"), false), dir.resolve("twice.pdf"), true);

        VerifyPdfInputModel check = new VerifyPdfInputModel();
        check.setSignedFile(twice.toString());
        // The twice-signed file must verify as a whole before its structure is inspected.
        assertTrue(new VerifyPDFWorker(check).call().isValid());

        try (PDDocument doc = PDDocument.load(twice.toFile())) {
            assertNull(doc.getDocumentCatalog().getMetadata()); // Kayak signed a plain copy of the PDF/A input
            List<PDSignatureField> fields = doc.getSignatureFields();
            // The invisible signature still has a widget, but with a zero-width rectangle.
            assertEquals(0f, fields.get(0).getWidgets().get(0).getRectangle().getWidth());
            PDRectangle visible = fields.get(1).getWidgets().get(0).getRectangle();
            // The expected rectangle is x 22, y 16, width 196, height 56, so its upper-right
            // corner is 218,72; both sides are compared through toString, which prints the corner
            // coordinates.
            assertEquals(new PDRectangle(22, 16, 196, 56).toString(), visible.toString());
            assertNotNull(fields.get(1).getWidgets().get(0).getNormalAppearanceStream());
            for (PDSignatureField field : fields) {
                // Each signature's CMS must carry a signature timestamp token as an unsigned
                // attribute; only the first SignerInfo is checked.
                CMSSignedData cms = new CMSSignedData(field.getSignature().getContents());
                assertNotNull(cms.getSignerInfos().iterator().next().getUnsignedAttributes()
                        .get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
            }
            // The DSS dictionary must hold one VRI entry for each of the two signatures; if DSS is
            // missing, the next line throws and the test fails.
            COSDictionary dss = doc.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.getPDFName("DSS"));
            assertEquals(2, dss.getCOSDictionary(COSName.getPDFName("VRI")).size());
        }
    }

    @Test
    void refusesReadOnlyPdfAndSameInAndOut() throws Exception {
        Path plain = TestPdfs.create(dir.resolve("plain.pdf"), 1, false);
        Path readOnly = dir.resolve("readonly.pdf");
        try (PDDocument doc = PDDocument.load(plain.toFile())) {
            // An empty user password lets the file open without a password while the owner
            // password still encrypts it; the worker refuses that input as read-only.
            doc.protect(new StandardProtectionPolicy("owner", "", new AccessPermission()));
            doc.save(readOnly.toFile());
        }
        assertEquals("exception.signatures.pdf_read_only", assertThrows(OperationFailedException.class,
                () -> TestPdfs.sign(readOnly, dir.resolve("ro-signed.pdf"), false)).getMessage());
        // Using the same path for input and output is refused before any signing.
        assertEquals("exception.signatures.both_files_match", assertThrows(OperationFailedException.class,
                () -> TestPdfs.sign(plain, plain, false)).getMessage());
    }

    @Test
    void previewPlacesTheSignatureAtTheClickOnTheChosenPage() throws Exception {
        // Two pages, so the preview has to be moved to the second page before the click.
        Path in = TestPdfs.create(dir.resolve("two.pdf"), 2, false);
        Path out = dir.resolve("placed.pdf");
        CompletableFuture<PdfView> opened = new CompletableFuture<>();
        // Registered on the toolkit before the worker starts, so the preview's WINDOW_OPENED event
        // cannot be missed; it completes the future with the window.
        AWTEventListener listener = event -> {
            if (event.getID() == WindowEvent.WINDOW_OPENED && event.getSource() instanceof PdfView view) {
                opened.complete(view);
            }
        };
        Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.WINDOW_EVENT_MASK);
        // The worker runs off the test thread because it does not finish until the preview is
        // confirmed; FutureTask keeps its result or exception for signing.get.
        FutureTask<SignPdfResponseModel> signing = new FutureTask<>(new SignPDFWorker(TestPdfs.input(in, out), true, true));
        new Thread(signing).start();
        // Fails with a TimeoutException if no PdfView opens within 60 seconds.
        PdfView view = opened.get(60, TimeUnit.SECONDS);
        // Removed so later windows cannot complete the future.
        Toolkit.getDefaultToolkit().removeAWTEventListener(listener);

        // Arrays let the event-thread lambda hand values back; they are read only after
        // invokeAndWait returns.
        Point[] expected = new Point[1];
        float[] farRight = new float[2];
        // Swing components are touched only on the event thread, and invokeAndWait blocks until
        // every click below is done.
        SwingUtilities.invokeAndWait(() -> {
            // "Next >" moves to the second page, which the widget's page check expects later.
            find(view, AbstractButton.class, "Next >").doClick();
            PdfDraw draw = find(view, PdfDraw.class, null);
            // Ratio of draw.h to the component's height in pixels; every pixel distance below is
            // multiplied by it.
            float scale = draw.h / draw.getHeight();
            // a click at the far right: the right edge of the rectangle in PDF units, and the page width
            draw.dispatchEvent(new MouseEvent(draw, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                    draw.getWidth() - 1, 300, 1, false, MouseEvent.BUTTON1));
            farRight[0] = draw.getSigPoint().x + 220 * scale;
            farRight[1] = draw.w;
            // This second press replaces the far-right placement, so it is the only one that gets
            // signed.
            draw.dispatchEvent(new MouseEvent(draw, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                    200, 300, 1, false, MouseEvent.BUTTON1));
            // the 220x60 rectangle is centred on the click; its top-left corner in PDF units, y up
            expected[0] = new Point((int) (90 * scale), (int) (draw.h - 270 * scale));
            // OK confirms the placement and lets the background worker continue to sign.
            find(view, AbstractButton.class, "OK").doClick();
        });
        // Passes only if the far-right click left the whole 220-pixel rectangle within draw.w.
        assertTrue(farRight[0] <= farRight[1], "the rectangle ends at " + farRight[0] + ", beyond the page");
        // Waits up to 120 seconds; a failure inside the worker surfaces as an ExecutionException.
        assertEquals(out.toString(), signing.get(120, TimeUnit.SECONDS).getSignedFile());

        try (PDDocument doc = PDDocument.load(out.toFile())) {
            PDAnnotationWidget widget = doc.getSignatureFields().get(0).getWidgets().get(0);
            // The widget must sit on the second page (index 1), the page reached through "Next >".
            assertEquals(doc.getPage(1).getCOSObject(), widget.getPage().getCOSObject());
            PDRectangle rect = widget.getRectangle();
            // The comparison is exact, so the worker's coordinates must equal the truncated int
            // values computed above.
            assertEquals(expected[0].x, rect.getLowerLeftX());
            assertEquals(expected[0].y, rect.getUpperRightY());
        }
    }

    /**
     * Depth-first search in component order; it returns the first match, or null. A non-null text
     * casts the match to AbstractButton, so text is only passed together with a button type.
     */
    private static <T extends Component> T find(Container parent, Class<T> type, String text) {
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
                return type.cast(c);
            }
            if (c instanceof Container inner) {
                T found = find(inner, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
