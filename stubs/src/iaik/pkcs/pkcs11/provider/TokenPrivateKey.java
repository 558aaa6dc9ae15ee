// Part of the stand-in for IAIK's PKCS#11 provider (it can't be had): a private key that stays on the token.
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;

import java.math.BigInteger;
import java.security.interfaces.RSAKey;

/**
 * A handle to a token private key; it has no encoding. For an RSA key the modulus is known, so
 * key sizes can be read.
 */
final class TokenPrivateKey implements java.security.PrivateKey, RSAKey {

    private static final long serialVersionUID = 1L;

    private final transient TokenManager tokenManager;
    private final transient PrivateKey tokenKey;
    private final BigInteger modulus;

    TokenPrivateKey(TokenManager tokenManager, PrivateKey tokenKey) {
        this.tokenManager = tokenManager;
        this.tokenKey = tokenKey;
        byte[] n = tokenKey instanceof RSAPrivateKey rsa ? rsa.getModulus().getByteArrayValue() : null;
        this.modulus = n == null ? null : new BigInteger(1, n);
    }

    TokenManager getTokenManager() {
        return tokenManager;
    }

    PrivateKey getTokenKey() {
        return tokenKey;
    }

    @Override
    public BigInteger getModulus() {
        return modulus;
    }

    @Override
    public String getAlgorithm() {
        return tokenKey instanceof RSAPrivateKey ? "RSA" : "EC";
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
