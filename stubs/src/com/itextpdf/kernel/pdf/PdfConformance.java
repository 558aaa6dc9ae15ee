// Stand-in for iText's com.itextpdf.kernel.pdf.PdfConformance (iText can't be had): the conformance a document declares.
package com.itextpdf.kernel.pdf;

public class PdfConformance {
    private final PdfAConformance aConformance;

    PdfConformance(PdfAConformance aConformance) {
        this.aConformance = aConformance;
    }

    /** The PDF/A conformance, or null when the document is not PDF/A. */
    public PdfAConformance getAConformance() {
        return aConformance;
    }
}
