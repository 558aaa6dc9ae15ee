// Stand-in for iText's com.itextpdf.kernel.pdf.PdfReader (iText can't be had): holds the PDF bytes that PdfDocument parses with PDFBox.
package com.itextpdf.kernel.pdf;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class PdfReader implements Closeable {
    final byte[] bytes;

    public PdfReader(String filename) throws IOException {
        bytes = Files.readAllBytes(Path.of(filename));
    }

    public PdfReader(InputStream is) throws IOException {
        bytes = is.readAllBytes();
    }

    @Override
    public void close() {
        // nothing is held open
    }
}
