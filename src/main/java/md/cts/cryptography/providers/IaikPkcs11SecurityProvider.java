/*
 * Routes the private key operations of the CMS library to one PKCS#11 provider fixed at
 * construction.
 */
package md.cts.cryptography.providers;

import iaik.cms.SecurityProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.security.PrivateKey;
import java.security.Provider;

/**
 * CMS security provider whose private key operations run on the token through its PKCS#11
 * provider.
 */
public final class IaikPkcs11SecurityProvider extends SecurityProvider {

    private final IAIKPkcs11 provider;

    public IaikPkcs11SecurityProvider(IAIKPkcs11 provider) {
        this.provider = provider;
    }

    @Override
    protected Provider getKeyProvider(PrivateKey key) {
        // Returns the same provider for every key; the key argument is never looked at.
        return provider;
    }
}
