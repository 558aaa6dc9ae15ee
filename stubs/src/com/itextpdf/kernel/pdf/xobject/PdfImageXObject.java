// Stand-in for iText's com.itextpdf.kernel.pdf.xobject.PdfImageXObject (iText can't be had): an image to be drawn as an image XObject.
package com.itextpdf.kernel.pdf.xobject;

import com.itextpdf.io.image.ImageData;

public class PdfImageXObject {
    private final ImageData image;

    public PdfImageXObject(ImageData image) {
        this.image = image;
    }

    public ImageData getImageData() {
        return image;
    }
}
