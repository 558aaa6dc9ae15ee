// Stand-in for iText's com.itextpdf.kernel.pdf.StampingProperties (iText can't be had): append mode saves changes as an incremental update.
package com.itextpdf.kernel.pdf;

public class StampingProperties {
    boolean appendMode;

    public StampingProperties useAppendMode() {
        appendMode = true;
        return this;
    }
}
