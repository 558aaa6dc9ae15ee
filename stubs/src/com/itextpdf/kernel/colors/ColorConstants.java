// Stand-in for iText's com.itextpdf.kernel.colors.ColorConstants (iText can't be had): the named colours used.
package com.itextpdf.kernel.colors;

public final class ColorConstants {
    public static final Color GRAY = new Color(0.5f, 0.5f, 0.5f);

    private ColorConstants() {
    }
}
