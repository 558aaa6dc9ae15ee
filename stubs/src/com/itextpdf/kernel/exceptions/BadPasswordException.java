// Stand-in for iText's com.itextpdf.kernel.exceptions.BadPasswordException (iText can't be had): an encrypted PDF that cannot be opened as asked.
package com.itextpdf.kernel.exceptions;

public class BadPasswordException extends PdfException {

    public BadPasswordException(String message) {
        super(message);
    }

    public BadPasswordException(String message, Throwable cause) {
        super(message, cause);
    }
}
