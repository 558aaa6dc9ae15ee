// Stand-in for iText's com.itextpdf.io.image.ImageData (iText can't be had): the pixels of a raster image.
package com.itextpdf.io.image;

import java.awt.image.BufferedImage;

public class ImageData {
    private final BufferedImage image;

    ImageData(BufferedImage image) {
        this.image = image;
    }

    public BufferedImage getImage() {
        return image;
    }
}
