// Stand-in for iText's com.itextpdf.kernel.pdf.PdfDocument (iText can't be had): a PDFBox PDDocument, saved to the writer on close (incrementally in append mode).
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.exceptions.BadPasswordException;
import com.itextpdf.kernel.exceptions.PdfException;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

public class PdfDocument implements Closeable {
    private final PDDocument document;
    private final byte[] source;
    private final PdfWriter writer;
    private final boolean appendMode;
    private boolean closed;

    /** Reading: parses the reader's bytes. */
    public PdfDocument(PdfReader reader) {
        document = open(reader.bytes, false);
        source = reader.bytes;
        writer = null;
        appendMode = false;
    }

    /** Writing a new, empty document. */
    public PdfDocument(PdfWriter writer) {
        document = new PDDocument();
        source = null;
        this.writer = writer;
        appendMode = false;
    }

    /** Stamping: changes are written to writer (if any) on close; encrypted input is refused. */
    public PdfDocument(PdfReader reader, PdfWriter writer, StampingProperties properties) {
        document = open(reader.bytes, true);
        source = reader.bytes;
        this.writer = writer;
        appendMode = properties != null && properties.appendMode;
    }

    private static PDDocument open(byte[] bytes, boolean stamping) {
        PDDocument doc;
        try {
            doc = PDDocument.load(bytes);
        } catch (InvalidPasswordException ex) {
            throw new BadPasswordException("Bad user password: the PDF is encrypted", ex);
        } catch (IOException ex) {
            throw new PdfException(damage(ex.getMessage()) + ": " + ex.getMessage(), ex);
        }
        if (stamping && doc.isEncrypted()) {
            try {
                doc.close();
            } catch (IOException ignored) {
                // nothing was written
            }
            throw new BadPasswordException("The PDF is encrypted and cannot be changed without the owner password");
        }
        return doc;
    }

    /** Names the damage in the words readers of PDF errors look for. */
    private static String damage(String message) {
        String lower = String.valueOf(message).toLowerCase();
        if (lower.contains("header")) {
            return "PDF header not found";
        }
        if (lower.contains("trailer") || lower.contains("root object")) {
            return "Trailer not found";
        }
        if (lower.contains("xref")) {
            return "Error reading xref table";
        }
        if (lower.contains("eof") || lower.contains("end of file") || lower.contains("end-of-file")) {
            return "Unexpected end of file";
        }
        return "Invalid PDF";
    }

    /** The PDF/A conformance declared by the pdfaid part of the XMP metadata. */
    public PdfConformance getConformance() {
        PDMetadata metadata = document.getDocumentCatalog().getMetadata();
        String xmp = null;
        if (metadata != null) {
            try {
                xmp = new String(metadata.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException ex) {
                throw new PdfException("Cannot read the XMP metadata: " + ex.getMessage(), ex);
            }
        }
        return new PdfConformance(PdfAConformance.fromXmp(xmp));
    }

    public int getNumberOfPages() {
        return document.getNumberOfPages();
    }

    public PdfCatalog getCatalog() {
        return new PdfCatalog(document.getDocumentCatalog().getCOSObject());
    }

    /** Copies pages from..to (1-based, inclusive) to the end of target, with their inherited attributes. */
    public void copyPagesTo(int pageFrom, int pageTo, PdfDocument target) {
        // Nothing is returned here, whereas iText's copyPagesTo returns the list of the copied
        // pages.
        try {
            for (int i = pageFrom; i <= pageTo; i++) {
                PDPage page = document.getPage(i - 1);
                PDPage copy = target.document.importPage(page);
                copy.setMediaBox(page.getMediaBox());
                copy.setCropBox(page.getCropBox());
                copy.setResources(page.getResources());
                copy.setRotation(page.getRotation());
            }
        } catch (IOException ex) {
            throw new PdfException("Cannot copy pages: " + ex.getMessage(), ex);
        }
    }

    /** The PDFBox document (for the other stand-ins). */
    public PDDocument getPdfBoxDocument() {
        return document;
    }

    /** The bytes the document was read from, or null for a new document (for the other stand-ins). */
    public byte[] getSourceBytes() {
        return source;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (writer != null) {
                if (appendMode) {
                    document.saveIncremental(writer.out);
                } else {
                    document.save(writer.out);
                }
                writer.close();
            }
        } catch (IOException ex) {
            throw new PdfException("Cannot write the PDF: " + ex.getMessage(), ex);
        } finally {
            try {
                document.close();
            } catch (IOException ex) {
                // closing a loaded document releases memory only
            }
        }
    }
}
