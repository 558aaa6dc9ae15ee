// Stand-in for iText's com.itextpdf.kernel.pdf.PdfString (iText can't be had): a PDFBox COSString.
package com.itextpdf.kernel.pdf;

import org.apache.pdfbox.cos.COSString;

public class PdfString {
    private final COSString string;

    PdfString(COSString string) {
        this.string = string;
    }

    /** The raw bytes of the string (for /Contents: the DER of the CMS with its zero padding). */
    public byte[] getValueBytes() {
        return string.getBytes();
    }
}
