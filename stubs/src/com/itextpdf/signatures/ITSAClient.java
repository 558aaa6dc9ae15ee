// Stand-in for iText's com.itextpdf.signatures.ITSAClient (iText can't be had): a source of RFC 3161 timestamp tokens.
package com.itextpdf.signatures;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

public interface ITSAClient {

    /** Bytes to reserve for the token in the signature. */
    int getTokenSizeEstimate();

    /** The digest used for the imprint. */
    MessageDigest getMessageDigest() throws GeneralSecurityException;

    /** The DER-encoded timestamp token (a CMS ContentInfo) over imprint. */
    byte[] getTimeStampToken(byte[] imprint) throws Exception;
}
