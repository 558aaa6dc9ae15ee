// Stand-in for iText's com.itextpdf.kernel.pdf.PdfStream (iText can't be had): a PDFBox COSStream.
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.exceptions.PdfException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.cos.COSStream;

public class PdfStream extends PdfDictionary {
    private final COSStream stream;

    PdfStream(COSStream stream) {
        super(stream);
        this.stream = stream;
    }

    /** The decoded stream data. */
    public byte[] getBytes() {
        try (InputStream in = stream.createInputStream()) {
            return in.readAllBytes();
        } catch (IOException ex) {
            throw new PdfException("Cannot decode the PDF stream: " + ex.getMessage(), ex);
        }
    }
}
