/*
 * Opens an iText PdfDocument over a reader made by a supplier the caller passes in. If building
 * the document throws, the reader is closed here, and the caller only ever sees an IOException.
 */
package md.cts.moldsign.pdf;

import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;

import java.io.IOException;

/** Opens PDF documents for reading so that a failed open never leaves its reader open. */
public final class PdfReading {

    /** Makes the reader; called once per open. */
    public interface ReaderSupplier {
        PdfReader get() throws IOException;
    }

    private PdfReading() {
    }

    /**
     * Opens a document over a fresh reader. If the document cannot be read the reader is closed
     * and the failure comes back as an IOException.
     */
    public static PdfDocument open(ReaderSupplier supplier) throws IOException {
        // A failure of the supplier itself passes through unchanged, because no reader exists yet
        // to close.
        PdfReader reader = supplier.get();
        try {
            return new PdfDocument(reader);
        } catch (Exception ex) {
            try {
                reader.close();
            } catch (Exception closing) {
                // A failed close does not hide the original error: it travels with it as a
                // suppressed exception.
                ex.addSuppressed(closing);
            }
            if (ex instanceof IOException io) {
                throw io;
            }
            // Any other exception, such as a runtime error from iText, is wrapped so the method
            // keeps its IOException contract.
            throw new IOException("Cannot read the PDF: " + ex.getMessage(), ex);
        }
    }
}
