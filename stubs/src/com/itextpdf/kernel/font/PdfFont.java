// Stand-in for iText's com.itextpdf.kernel.font.PdfFont (iText can't be had): a TrueType program embedded (subset) through PDFBox.
package com.itextpdf.kernel.font;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

public class PdfFont {
    private final byte[] program;

    PdfFont(byte[] program) {
        this.program = program;
    }

    /** Loads the font into a PDFBox document as a Unicode (Type 0) font, subset on save. */
    public PDFont load(PDDocument document) throws IOException {
        return PDType0Font.load(document, new ByteArrayInputStream(program), true);
    }
}
