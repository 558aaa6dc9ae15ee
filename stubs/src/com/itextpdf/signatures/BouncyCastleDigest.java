// Stand-in for iText's com.itextpdf.signatures.BouncyCastleDigest (iText can't be had): message digests from BouncyCastle.
package com.itextpdf.signatures;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class BouncyCastleDigest {
    static final Provider BC = new BouncyCastleProvider();

    public MessageDigest getMessageDigest(String hashAlgorithm) throws GeneralSecurityException {
        return MessageDigest.getInstance(hashAlgorithm, BC);
    }
}
