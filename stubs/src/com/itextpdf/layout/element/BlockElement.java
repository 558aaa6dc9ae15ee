// Stand-in for iText's com.itextpdf.layout.element.BlockElement (iText can't be had): a box with margins, paddings, border, width and font size, laid out top-down with PDFBox.
package com.itextpdf.layout.element;

import com.itextpdf.layout.borders.Border;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;

public abstract class BlockElement<T extends BlockElement<T>> {
    private final float[] margins = new float[4]; // top, right, bottom, left
    private final float[] paddings = new float[4];
    private Float width;
    private Float fontSize;
    private Border border;
    final List<BlockElement<?>> children = new ArrayList<>();
    String text;
    float leading = 1.35f; // multiplied by the font size

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T setMargin(float margin) {
        return setMargins(margin, margin, margin, margin);
    }

    public T setMargins(float top, float right, float bottom, float left) {
        margins[0] = top;
        margins[1] = right;
        margins[2] = bottom;
        margins[3] = left;
        return self();
    }

    public T setPadding(float padding) {
        return setPaddings(padding, padding, padding, padding);
    }

    public T setPaddings(float top, float right, float bottom, float left) {
        paddings[0] = top;
        paddings[1] = right;
        paddings[2] = bottom;
        paddings[3] = left;
        return self();
    }

    /** The width of the content box. */
    public T setWidth(float width) {
        this.width = width;
        return self();
    }

    public T setFontSize(float fontSize) {
        this.fontSize = fontSize;
        return self();
    }

    public T setBorder(Border border) {
        this.border = border;
        return self();
    }

    /**
     * Draws this box with its top-left corner at (x, top) in at most avail width and returns the y
     * below its bottom margin. Text is wrapped at spaces and at line breaks.
     */
    public float draw(PDPageContentStream cs, PDFont font, float x, float top, float avail, float inheritedSize)
            throws IOException {
        // Nothing in this layout checks the bottom of the page, so content that runs past it is
        // drawn below the page edge and lost, while iText's document layout carries it on to a new
        // page.
        float size = fontSize != null ? fontSize : inheritedSize;
        float bw = border == null ? 0 : border.getWidth();
        float boxX = x + margins[3];
        float boxW = width != null ? width + paddings[1] + paddings[3] + 2 * bw : avail - margins[1] - margins[3];
        float boxTop = top - margins[0];
        float innerX = boxX + bw + paddings[3];
        float innerW = boxW - 2 * bw - paddings[1] - paddings[3];
        float y = boxTop - bw - paddings[0];
        if (text != null) {
            float lineHeight = leading * size;
            for (String line : wrap(font, size, innerW)) {
                y -= lineHeight;
                cs.beginText();
                cs.setFont(font, size);
                cs.newLineAtOffset(innerX, y + (lineHeight - size) / 2 + size * 0.22f);
                cs.showText(line);
                cs.endText();
            }
        }
        for (BlockElement<?> child : children) {
            y = child.draw(cs, font, innerX, y, innerW, size);
        }
        y -= paddings[2] + bw;
        if (border != null) {
            float[] rgb = border.getColor().getColorValue();
            cs.setStrokingColor(rgb[0], rgb[1], rgb[2]);
            cs.setLineWidth(bw);
            cs.addRect(boxX + bw / 2, y + bw / 2, boxW - bw, boxTop - y - bw);
            cs.stroke();
        }
        return y - margins[2];
    }

    private List<String> wrap(PDFont font, float size, float maxWidth) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && font.getStringWidth(candidate) / 1000 * size > maxWidth) {
                    lines.add(line.toString());
                    line.setLength(0);
                    line.append(word);
                } else {
                    line.setLength(0);
                    line.append(candidate);
                }
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
