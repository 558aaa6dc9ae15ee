// Stand-in for iText's com.itextpdf.layout.borders.SolidBorder (iText can't be had): a solid line border.
package com.itextpdf.layout.borders;

import com.itextpdf.kernel.colors.Color;

public class SolidBorder extends Border {

    public SolidBorder(Color color, float width) {
        super(color, width);
    }
}
