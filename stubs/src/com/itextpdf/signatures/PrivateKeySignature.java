// Stand-in for iText's com.itextpdf.signatures.PrivateKeySignature (iText can't be had): signs with a private key through the named JCA provider.
package com.itextpdf.signatures;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

public class PrivateKeySignature {
    private final PrivateKey key;
    private final String hashAlgorithm;
    private final String provider;

    /** The key may be one that only provider can use (a token key); a null provider lets the JCA choose. */
    public PrivateKeySignature(PrivateKey key, String hashAlgorithm, String provider) {
        this.key = key;
        // The name is kept exactly as given, so getDigestAlgorithmName returns the argument
        // unchanged; iText's own class instead normalises the hash name through its digest-name
        // table.
        this.hashAlgorithm = hashAlgorithm;
        this.provider = provider;
    }

    public String getDigestAlgorithmName() {
        return hashAlgorithm;
    }

    /** RSA, ECDSA or DSA, after the key. */
    public String getSignatureAlgorithmName() {
        String alg = key.getAlgorithm();
        return "EC".equalsIgnoreCase(alg) ? "ECDSA" : alg.toUpperCase();
    }

    /** JCA name of the signature algorithm, e.g. SHA256withRSA. */
    String getJcaAlgorithm() {
        return hashAlgorithm.replace("-", "").toUpperCase() + "with" + getSignatureAlgorithmName();
    }

    /** Hashes and signs message. */
    public byte[] sign(byte[] message) throws GeneralSecurityException {
        Signature signature = provider == null
                ? Signature.getInstance(getJcaAlgorithm())
                : Signature.getInstance(getJcaAlgorithm(), provider);
        signature.initSign(key);
        signature.update(message);
        return signature.sign();
    }
}
