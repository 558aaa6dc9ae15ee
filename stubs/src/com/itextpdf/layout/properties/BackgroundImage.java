// Stand-in for iText's com.itextpdf.layout.properties.BackgroundImage (iText can't be had): a background image drawn with PDFBox, clipped to its box.
package com.itextpdf.layout.properties;

import com.itextpdf.kernel.pdf.xobject.PdfImageXObject;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class BackgroundImage {
    private final PdfImageXObject image;
    private final BackgroundSize size;
    private final BackgroundPosition position;

    /**
     * The repeat setting is never kept, so the image is drawn once even when the builder was given
     * no repeat at all, whereas iText's builder then defaults to repeating the image in both
     * directions.
     */
    private BackgroundImage(Builder b) {
        image = b.image;
        size = b.size != null ? b.size : new BackgroundSize();
        position = b.position != null ? b.position : new BackgroundPosition();
    }

    /** Draws the image into the box (0,0,w,h) of the content stream (one pixel is one point unless covering). */
    public void draw(PDDocument document, PDPageContentStream cs, float w, float h) throws IOException {
        if (image == null) {
            return;
        }
        PDImageXObject xobject = LosslessFactory.createFromImage(document, image.getImageData().getImage());
        float iw = xobject.getWidth();
        float ih = xobject.getHeight();
        float scale = size.cover ? Math.max(w / iw, h / ih) : 1f;
        float dw = iw * scale;
        float dh = ih * scale;
        float x = switch (position.x) {
            case LEFT -> 0;
            case CENTER -> (w - dw) / 2;
            case RIGHT -> w - dw;
        };
        float y = switch (position.y) {
            case BOTTOM -> 0;
            case CENTER -> (h - dh) / 2;
            case TOP -> h - dh;
        };
        cs.saveGraphicsState();
        cs.addRect(0, 0, w, h);
        cs.clip();
        cs.drawImage(xobject, x, y, dw, dh);
        cs.restoreGraphicsState();
    }

    public static class Builder {
        private PdfImageXObject image;
        private BackgroundRepeat repeat;
        private BackgroundPosition position;
        private BackgroundSize size;

        public Builder setImage(PdfImageXObject image) {
            this.image = image;
            return this;
        }

        public Builder setBackgroundRepeat(BackgroundRepeat repeat) {
            this.repeat = repeat; // only NO_REPEAT exists: the image is drawn once
            return this;
        }

        public Builder setBackgroundPosition(BackgroundPosition position) {
            this.position = position;
            return this;
        }

        public Builder setBackgroundSize(BackgroundSize size) {
            this.size = size;
            return this;
        }

        public BackgroundImage build() {
            return new BackgroundImage(this);
        }
    }
}
