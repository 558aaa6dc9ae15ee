// Stand-in for iText's com.itextpdf.kernel.pdf.PdfWriter (iText can't be had): the output a PdfDocument is saved to on close.
package com.itextpdf.kernel.pdf;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PdfWriter implements Closeable {
    final OutputStream out;

    public PdfWriter(String filename) throws FileNotFoundException {
        this(new BufferedOutputStream(new FileOutputStream(filename)));
    }

    public PdfWriter(OutputStream os) {
        out = os;
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
