// Stand-in for iText's com.itextpdf.kernel.pdf.PdfAConformance (iText can't be had): PDF/A part and level from the XMP pdfaid schema.
package com.itextpdf.kernel.pdf;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum PdfAConformance {
    PDF_A_1A("1", "A"), PDF_A_1B("1", "B"),
    PDF_A_2A("2", "A"), PDF_A_2B("2", "B"), PDF_A_2U("2", "U"),
    PDF_A_3A("3", "A"), PDF_A_3B("3", "B"), PDF_A_3U("3", "U"),
    PDF_A_4("4", null), PDF_A_4E("4", "E"), PDF_A_4F("4", "F");

    private static final Pattern PART = Pattern.compile("pdfaid:part\\s*(?:=\\s*[\"']|>)\\s*(\\d+)");
    private static final Pattern LEVEL = Pattern.compile("pdfaid:conformance\\s*(?:=\\s*[\"']|>)\\s*([A-Za-z])");

    private final String part;
    private final String level;

    PdfAConformance(String part, String level) {
        this.part = part;
        this.level = level;
    }

    /** The conformance an XMP packet declares (attribute or element form), or null. */
    static PdfAConformance fromXmp(String xmp) {
        Matcher p = xmp == null ? null : PART.matcher(xmp);
        if (p == null || !p.find()) {
            return null;
        }
        Matcher l = LEVEL.matcher(xmp);
        String level = l.find() ? l.group(1).toUpperCase() : null;
        for (PdfAConformance c : values()) {
            if (c.part.equals(p.group(1)) && (c.level == null ? level == null : c.level.equals(level))) {
                return c;
            }
        }
        return null;
    }
}
