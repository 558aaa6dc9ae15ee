// Stand-in for iText's com.itextpdf.layout.properties.BackgroundPosition (iText can't be had): where the image sits in the box (default left/top).
package com.itextpdf.layout.properties;

public class BackgroundPosition {
    public enum PositionX { LEFT, CENTER, RIGHT }

    public enum PositionY { TOP, CENTER, BOTTOM }

    PositionX x = PositionX.LEFT;
    PositionY y = PositionY.TOP;

    public BackgroundPosition setPositionX(PositionX x) {
        this.x = x;
        return this;
    }

    public BackgroundPosition setPositionY(PositionY y) {
        this.y = y;
        return this;
    }
}
