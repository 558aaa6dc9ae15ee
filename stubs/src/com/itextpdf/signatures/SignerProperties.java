// Stand-in for iText's com.itextpdf.signatures.SignerProperties (iText can't be had): where and how a signature is placed.
package com.itextpdf.signatures;

import com.itextpdf.forms.form.element.SignatureFieldAppearance;
import com.itextpdf.kernel.geom.Rectangle;

public class SignerProperties {
    int pageNumber = 1;
    Rectangle pageRect = new Rectangle(0, 0, 0, 0);
    String reason;
    String location;
    SignatureFieldAppearance appearance;

    public SignerProperties setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
        return this;
    }

    /** The widget box; an empty one makes the signature invisible. */
    public SignerProperties setPageRect(Rectangle pageRect) {
        this.pageRect = pageRect;
        return this;
    }

    public SignerProperties setReason(String reason) {
        this.reason = reason;
        return this;
    }

    public SignerProperties setLocation(String location) {
        this.location = location;
        return this;
    }

    public SignerProperties setSignatureAppearance(SignatureFieldAppearance appearance) {
        this.appearance = appearance;
        return this;
    }
}
