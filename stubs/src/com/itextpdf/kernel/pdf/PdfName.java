// Stand-in for iText's com.itextpdf.kernel.pdf.PdfName (iText can't be had): a PDF name over PDFBox's COSName.
package com.itextpdf.kernel.pdf;

import org.apache.pdfbox.cos.COSName;

public class PdfName {
    public static final PdfName DSS = new PdfName("DSS");
    public static final PdfName CRLs = new PdfName("CRLs");
    public static final PdfName Contents = new PdfName("Contents");

    final COSName name;

    public PdfName(String value) {
        name = COSName.getPDFName(value);
    }

    public String getValue() {
        return name.getName();
    }
}
