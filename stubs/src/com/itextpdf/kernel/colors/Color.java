// Stand-in for iText's com.itextpdf.kernel.colors.Color (iText can't be had): an RGB colour with components 0..1.
package com.itextpdf.kernel.colors;

public class Color {
    private final float[] rgb;

    public Color(float r, float g, float b) {
        rgb = new float[] {r, g, b};
    }

    public float[] getColorValue() {
        return rgb.clone();
    }
}
