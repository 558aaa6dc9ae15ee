// Stand-in for iText's com.itextpdf.kernel.exceptions.PdfException (iText can't be had): an unchecked PDF error.
package com.itextpdf.kernel.exceptions;

public class PdfException extends RuntimeException {

    public PdfException(String message) {
        super(message);
    }

    public PdfException(String message, Throwable cause) {
        super(message, cause);
    }
}
