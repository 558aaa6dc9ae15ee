/*
 * Supplies private keys and an IAIK CMS security provider backed by the IAIKPkcs11 instance given
 * to the constructor, reading keys from the keystore of that instance's token manager.
 */
package md.cts.cryptography.providers;

import iaik.cms.SecurityProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;

import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ceritifcate operation provider class based on IAIK PKCS11 provider
 */
public final class PKCS11SecurityProvider extends SecurityOperationProvider {

    private static final Logger logger
            = LoggerFactory.getLogger(PKCS11SecurityProvider.class);
    private final IAIKPkcs11 provider;

    public PKCS11SecurityProvider(IAIKPkcs11 provider) {
        logger.info("new PKCS11SecurityProvider");
        this.provider = provider;
    }
    
    @Override
    public Provider getProvider() {
        return this.provider;
    }

    private KeyStore getKeyStore() throws OperationFailedException {
        // The keystore is fetched from the token manager on each call rather than cached.
        return provider.getTokenManager().getKeyStore();
    }
    
    @Override
    public PrivateKey getPrivateKey(String alias) throws OperationFailedException {
        KeyStore store = getKeyStore();
        logger.info("store.getKey");
        try {
            // Token keys are requested with a null password; keystore failures become
            // OperationFailedException with the no-private-key message key.
            return  (PrivateKey)store.getKey(alias, null);
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException ex) {
            throw new OperationFailedException("exception.certificate.no_private_key", ex);
        }
        
    }
    
    @Override
    public SecurityProvider getSecurityProvider() {
        // When constructed with null, a plain IAIK SecurityProvider is returned instead of the
        // token-backed IaikPkcs11SecurityProvider.
        if (provider != null) {
            return new IaikPkcs11SecurityProvider(provider);
        }
        return new SecurityProvider();
   }  


}
