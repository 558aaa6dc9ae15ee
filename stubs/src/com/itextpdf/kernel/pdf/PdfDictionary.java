// Stand-in for iText's com.itextpdf.kernel.pdf.PdfDictionary (iText can't be had): typed reads of a PDFBox COSDictionary.
package com.itextpdf.kernel.pdf;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSString;

public class PdfDictionary {
    private final COSDictionary dictionary;

    public PdfDictionary(COSDictionary dictionary) {
        this.dictionary = dictionary;
    }

    /** The entry if it is a dictionary (streams included), else null. */
    public PdfDictionary getAsDictionary(PdfName key) {
        COSBase value = dictionary.getDictionaryObject(key.name);
        return value instanceof COSDictionary d ? new PdfDictionary(d) : null;
    }

    public PdfArray getAsArray(PdfName key) {
        COSBase value = dictionary.getDictionaryObject(key.name);
        return value instanceof COSArray a ? new PdfArray(a) : null;
    }

    public PdfString getAsString(PdfName key) {
        COSBase value = dictionary.getDictionaryObject(key.name);
        return value instanceof COSString s ? new PdfString(s) : null;
    }
}
