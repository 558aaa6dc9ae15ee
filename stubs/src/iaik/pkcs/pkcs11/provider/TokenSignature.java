// Part of the stand-in for IAIK's PKCS#11 provider (it can't be had): RSA PKCS#1 v1.5 signatures made on the token.
package iaik.pkcs.pkcs11.provider;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.HexFormat;

/**
 * Signing hashes the data here and has the token sign the DigestInfo with CKM_RSA_PKCS.
 * Verifying (public key) is handed on to the other installed providers.
 */
final class TokenSignature extends SignatureSpi {

    private final String digestAlgorithm;
    private final String signatureAlgorithm;
    private MessageDigest digest;
    private TokenPrivateKey key;
    private Signature verifier;

    TokenSignature(String digestAlgorithm, String signatureAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
        this.signatureAlgorithm = signatureAlgorithm;
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        if (!(privateKey instanceof TokenPrivateKey tokenKey) || !"RSA".equals(privateKey.getAlgorithm())) {
            throw new InvalidKeyException("Not an RSA token key");
        }
        try {
            digest = MessageDigest.getInstance(digestAlgorithm);
        } catch (NoSuchAlgorithmException ex) {
            throw new InvalidKeyException(ex);
        }
        key = tokenKey;
        verifier = null;
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        try {
            verifier = Signature.getInstance(signatureAlgorithm);
        } catch (NoSuchAlgorithmException ex) {
            throw new InvalidKeyException(ex);
        }
        verifier.initVerify(publicKey);
        key = null;
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        engineUpdate(new byte[] {b}, 0, 1);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        if (verifier != null) {
            verifier.update(b, off, len);
        } else if (digest != null) {
            digest.update(b, off, len);
        } else {
            throw new SignatureException("Not initialized");
        }
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        if (key == null) {
            throw new SignatureException("Not initialized for signing");
        }
        // DigestInfo = SEQUENCE { AlgorithmIdentifier, OCTET STRING digest }
        String prefix = "SHA-1".equals(digestAlgorithm)
                ? "3021300906052b0e03021a05000414"
                : "3031300d060960864801650304020105000420";
        ByteArrayOutputStream digestInfo = new ByteArrayOutputStream();
        digestInfo.writeBytes(HexFormat.of().parseHex(prefix));
        digestInfo.writeBytes(digest.digest());
        try {
            return key.getTokenManager().rsaPkcs(key.getId(), digestInfo.toByteArray(), true);
        } catch (Exception ex) {
            throw new SignatureException("Token signing failed: " + ex.getMessage(), ex);
        }
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        if (verifier == null) {
            throw new SignatureException("Not initialized for verifying");
        }
        return verifier.verify(sigBytes);
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) {
        throw new InvalidParameterException("No parameters");
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) {
        throw new InvalidParameterException("No parameters");
    }
}
