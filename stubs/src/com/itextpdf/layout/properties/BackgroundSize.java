// Stand-in for iText's com.itextpdf.layout.properties.BackgroundSize (iText can't be had): natural size, or scaled to cover the box.
package com.itextpdf.layout.properties;

public class BackgroundSize {
    boolean cover;

    public void setBackgroundSizeToCover() {
        cover = true;
    }
}
