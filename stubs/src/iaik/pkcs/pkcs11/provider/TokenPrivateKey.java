// Part of the stand-in for IAIK's PKCS#11 provider (it can't be had): a private key that stays on the token.
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;

import java.math.BigInteger;
import java.security.interfaces.RSAKey;

/**
 * Names a token private key by its CKA_ID; it has no encoding. For an RSA key the modulus is known, so
 * key sizes can be read.
 */
final class TokenPrivateKey implements java.security.PrivateKey, RSAKey {

    private static final long serialVersionUID = 1L;

    private final transient TokenManager tokenManager;
    private final byte[] id;
    private final String algorithm;
    private final BigInteger modulus;

    TokenPrivateKey(TokenManager tokenManager, PrivateKey tokenKey) {
        this.tokenManager = tokenManager;
        this.id = tokenKey.getId().getByteArrayValue();
        this.algorithm = tokenKey instanceof RSAPrivateKey ? "RSA" : "EC";
        byte[] n = tokenKey instanceof RSAPrivateKey rsa ? rsa.getModulus().getByteArrayValue() : null;
        this.modulus = n == null ? null : new BigInteger(1, n);
    }

    TokenManager getTokenManager() {
        return tokenManager;
    }

    /** The key's CKA_ID: object handles of private keys don't outlive a login, so it is found anew. */
    byte[] getId() {
        return id;
    }

    @Override
    public BigInteger getModulus() {
        return modulus;
    }

    @Override
    public String getAlgorithm() {
        return algorithm;
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }
}
