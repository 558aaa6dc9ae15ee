// Stand-in for iText's com.itextpdf.io.image.ImageDataFactory (iText can't be had): image data from an AWT image.
package com.itextpdf.io.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.ImageIcon;

public final class ImageDataFactory {

    private ImageDataFactory() {
    }

    /** Takes the pixels of image; with a non-null color, transparency is flattened onto it. */
    public static ImageData create(Image image, Color color) throws IOException {
        if (image == null) {
            throw new IOException("No image given");
        }
        Image loaded = image instanceof BufferedImage ? image : new ImageIcon(image).getImage();
        int w = loaded.getWidth(null);
        int h = loaded.getHeight(null);
        if (w <= 0 || h <= 0) {
            throw new IOException("The image cannot be read");
        }
        BufferedImage pixels = new BufferedImage(w, h,
                color == null ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = pixels.createGraphics();
        if (color != null) {
            g.setColor(color);
            g.fillRect(0, 0, w, h);
        }
        g.drawImage(loaded, 0, 0, null);
        g.dispose();
        return new ImageData(pixels);
    }
}
