// Stand-in for iText's com.itextpdf.forms.form.element.SignatureFieldAppearance (iText can't be had): the look of a signature widget, drawn with PDFBox.
package com.itextpdf.forms.form.element;

import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.layout.element.Div;
import com.itextpdf.layout.properties.BackgroundImage;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class SignatureFieldAppearance {
    private final String id;
    private PdfFont font;
    private BackgroundImage background;
    private Div content;

    public SignatureFieldAppearance(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public SignatureFieldAppearance setFont(PdfFont font) {
        this.font = font;
        return this;
    }

    public SignatureFieldAppearance setBackgroundImage(BackgroundImage background) {
        this.background = background;
        return this;
    }

    public SignatureFieldAppearance setContent(Div content) {
        this.content = content;
        return this;
    }

    /** Draws background then content into an appearance stream of w x h (Helvetica 12 unless a font is set). */
    public void draw(PDDocument document, PDPageContentStream cs, float w, float h) throws IOException {
        if (background != null) {
            background.draw(document, cs, w, h);
        }
        if (content != null) {
            PDFont pdFont = font != null ? font.load(document) : PDType1Font.HELVETICA;
            content.draw(cs, pdFont, 0, h, w, 12f);
        }
    }
}
