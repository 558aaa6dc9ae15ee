// Stand-in for iText's com.itextpdf.kernel.pdf.PdfArray (iText can't be had): typed reads of a PDFBox COSArray.
package com.itextpdf.kernel.pdf;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSStream;

public class PdfArray {
    private final COSArray array;

    PdfArray(COSArray array) {
        this.array = array;
    }

    public int size() {
        return array.size();
    }

    /** The element if it is a stream, else null. */
    public PdfStream getAsStream(int index) {
        return array.getObject(index) instanceof COSStream s ? new PdfStream(s) : null;
    }
}
