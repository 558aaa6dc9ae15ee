// Stand-in for iText's com.itextpdf.layout.properties.BackgroundRepeat (iText can't be had): the image is drawn once.
package com.itextpdf.layout.properties;

public class BackgroundRepeat {
    public enum BackgroundRepeatValue { NO_REPEAT }

    private final BackgroundRepeatValue value;

    public BackgroundRepeat(BackgroundRepeatValue value) {
        this.value = value;
    }

    public BackgroundRepeatValue getValue() {
        return value;
    }
}
