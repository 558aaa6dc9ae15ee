// Stand-in for iText's com.itextpdf.layout.element.Paragraph (iText can't be had): a box of wrapped text.
package com.itextpdf.layout.element;

public class Paragraph extends BlockElement<Paragraph> {

    public Paragraph(String text) {
        this.text = text;
    }

    /** Line height as a multiple of the font size (default 1.35). */
    public Paragraph setMultipliedLeading(float leading) {
        this.leading = leading;
        return this;
    }
}
