// Stand-in for IAIK's iaik.cms.SecurityProvider (IAIK CMS can't be had): the process-wide crypto used by the CMS
// streams, over the JDK's JCA.
package iaik.cms;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class SecurityProvider {

    private static volatile SecurityProvider securityProvider = new SecurityProvider();

    public SecurityProvider() {
    }

    public static void setSecurityProvider(SecurityProvider provider) {
        securityProvider = provider != null ? provider : new SecurityProvider();
    }

    public static SecurityProvider getSecurityProvider() {
        return securityProvider;
    }

    /**
     * The JCA provider that decrypts with the given private key; null lets the JCA choose one that
     * accepts the key. Subclasses return the provider that holds the key (e.g. a token provider).
     */
    protected Provider getKeyProvider(PrivateKey key) {
        return null;
    }

    /**
     * Returns a cipher for the key-transport algorithm, not yet initialised. Subclasses may
     * override it to build the cipher some other way.
     */
    protected Cipher getCipher(String transformation, PrivateKey key) throws GeneralSecurityException {
        Provider provider = getKeyProvider(key);
        return provider == null ? Cipher.getInstance(transformation) : Cipher.getInstance(transformation, provider);
    }

    /**
     * Decrypts the encrypted content-encryption key of a key-transport recipient (RSA PKCS#1 v1.5
     * or RSAES-OAEP) with the recipient's private key and returns the raw key bytes.
     */
    public byte[] decryptKey(AlgorithmIdentifier keyEncryptionAlgorithm, byte[] encryptedKey, PrivateKey key)
            throws GeneralSecurityException {
        ASN1ObjectIdentifier oid = keyEncryptionAlgorithm.getAlgorithm();
        Cipher cipher;
        if (PKCSObjectIdentifiers.rsaEncryption.equals(oid)) {
            cipher = getCipher("RSA/ECB/PKCS1Padding", key);
            cipher.init(Cipher.DECRYPT_MODE, key);
        } else if (PKCSObjectIdentifiers.id_RSAES_OAEP.equals(oid)) {
            cipher = getCipher("RSA/ECB/OAEPPadding", key);
            ASN1Encodable params = keyEncryptionAlgorithm.getParameters();
            if (params == null) {
                cipher.init(Cipher.DECRYPT_MODE, key);
            } else {
                AlgorithmParameters oaep = AlgorithmParameters.getInstance("OAEP");
                try {
                    oaep.init(params.toASN1Primitive().getEncoded());
                } catch (IOException ex) {
                    throw new InvalidAlgorithmParameterException("Malformed OAEP parameters", ex);
                }
                cipher.init(Cipher.DECRYPT_MODE, key, oaep);
            }
        } else {
            throw new NoSuchAlgorithmException("Unsupported key encryption algorithm " + oid);
        }
        return cipher.doFinal(encryptedKey);
    }
}
