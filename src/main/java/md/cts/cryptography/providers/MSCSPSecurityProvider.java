/*
 * Exposes the Windows current-user certificate store, through the SunMSCAPI JCA provider, both as
 * a certificate list and as a source of signing keys. refreshCertificates opens a freshly loaded
 * Windows-MY keystore and caches one CertificateModel per alias. getCertificates fills that cache
 * on first use and copies it into a new set, optionally keeping only entries with a private key.
 * getPrivateKey opens its own store on each call, so it does not depend on the cache.
 */
package md.cts.cryptography.providers;

import iaik.cms.SecurityProvider;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ceritifcate operation provider class based on Microsoft Cryptographic Service Provide
 */
public final class MSCSPSecurityProvider extends SecurityOperationProvider
 implements CertificateProvider {
    private static final String providerId ="MSCSP";
            
    private static final Logger logger
            = LoggerFactory.getLogger(MSCSPSecurityProvider.class);
    private final Provider provider;
    private List<CertificateModel> certificates = null;

    public MSCSPSecurityProvider() {
        logger.info("new MSCSPSecurityProvider");
        // Security.getProvider returns null when no provider named SunMSCAPI is installed, and
        // getProvider then hands that null back.
        provider = Security.getProvider("SunMSCAPI");
    }
    
    @Override
    public Provider getProvider() {
        return this.provider;
    }

    private KeyStore getKeyStore() throws OperationFailedException {
        logger.info("MSCSP getKeyStore()");
        try {
            KeyStore store = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
            
            // The Windows store takes no stream or password; loading with nulls is how it is
            // opened, and a new store is built on every call.
            store.load(null,null);
            
            return store;
        } catch (NoSuchProviderException ex) {
            // Each checked exception is logged and rethrown as OperationFailedException with its
            // own message key, so callers handle one exception type.
            logger.error("",ex);
            throw new OperationFailedException("exception.general.no_such_provider", ex);
        } catch (KeyStoreException ex) {
            logger.error("",ex);
            throw new OperationFailedException("exception.general.key_store_exception", ex);
        } catch (CertificateException ex) {
            logger.error("",ex);
            throw new OperationFailedException("exception.general.certificate_exception", ex);
        } catch (NoSuchAlgorithmException ex) {
            logger.error("",ex);
            throw new OperationFailedException("exception.general.no_such_algorithm", ex);
        } catch (IOException ex) {
            logger.error("",ex);
            throw new OperationFailedException("exception.general.io_exception", ex);
        }

    }
    @Override
    public SecurityProvider getSecurityProvider() {
        // A plain IAIK SecurityProvider, created anew on each call.
        return new SecurityProvider();
    }
    
    @Override
    public String getId() {
        return providerId;
    }

    @Override
    public Collection<CertificateModel> getCertificates(
            final boolean privateKeyExists) {
        // A new set is built on each call, so changes to it do not reach the cached list; models
        // that are equal by CertificateModel's equals collapse into one.
        Collection<CertificateModel> result = new HashSet<>();
        
        if (certificates == null) {
            try {
                refreshCertificates();
            } catch (OperationFailedException ex) {
                logger.error("",ex);
            }
        }
        
        for (CertificateModel cert : certificates) {
            // With privateKeyExists true only key entries pass: a store with three certificates,
            // two holding keys, yields two models, and with false all three.
            if (privateKeyExists) {
                if (!cert.isPrivateKeyPresent()) {
                    continue;
                }
            }
            result.add(cert);
        }
        return result;
    }

    /**
     * This method loads every certificate present in the keystore
     * and loads it into a list.<br/>
     * @throws md.cts.pkcs11.cards.exceptions.OperationFailedException
     */
    @Override
    public void refreshCertificates() throws OperationFailedException {
        
        if (certificates == null) {
            certificates = new LinkedList<>();
        } else {
            certificates.clear();
        }

        try {

            // If the store cannot be opened, OperationFailedException propagates after the list
            // has already been emptied.
            KeyStore ks = getKeyStore();

            Enumeration<String> aliasEnum = ks.aliases();

            while (aliasEnum.hasMoreElements()) {

                CertificateModel cert = new CertificateModel();
                String alias = aliasEnum.nextElement();

                try {
                    // An alias whose certificate cannot be parsed as an IAIK X509Certificate is
                    // logged and left out.
                    cert.setCertificate(new X509Certificate(ks.getCertificate(alias).getEncoded()));
                    cert.setLabel(alias);
                    cert.setPrivateKeyPresent(ks.isKeyEntry(alias));
                    cert.setProviderId(providerId);

                    certificates.add(cert);
                } catch (CertificateException ex) {
                    logger.error("",ex);
                }

            }

        } catch (KeyStoreException ex) {
            logger.error("",ex);
        }
    }

    @Override
    public PrivateKey getPrivateKey(String alias) throws OperationFailedException {
        KeyStore store = getKeyStore();
        
        try {
            // Windows keys are requested with a null password; KeyStore.getKey returns null when
            // the alias is missing or holds no key.
            return  (PrivateKey)store.getKey(alias, null);
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException ex) {
            throw new OperationFailedException("exception.certificate.no_private_key", ex);
        }
        
    }
    
    

}
