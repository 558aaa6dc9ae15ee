// Stand-in for iText's com.itextpdf.kernel.pdf.PdfCatalog (iText can't be had): the document catalog dictionary.
package com.itextpdf.kernel.pdf;

import org.apache.pdfbox.cos.COSDictionary;

public class PdfCatalog {
    private final COSDictionary catalog;

    PdfCatalog(COSDictionary catalog) {
        this.catalog = catalog;
    }

    public PdfDictionary getPdfObject() {
        return new PdfDictionary(catalog);
    }
}
