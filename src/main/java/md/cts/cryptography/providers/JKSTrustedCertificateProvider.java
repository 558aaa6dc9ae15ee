/*
 * Loads the certificates stored in the trusted.jks classpath resource into CertificateModel
 * entries tagged with this provider's id. getCertificates fills the cached list on first use
 * through refreshCertificates, which opens the keystore via getKeyStore and converts each alias.
 * Later calls return that same list until refreshCertificates runs again.
 */
package md.cts.cryptography.providers;

import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ceritifcate provider class based on Sun Microsystems Java KeyStore provider
 */
public final class JKSTrustedCertificateProvider implements
        CertificateProvider {

    private static final String providerId = "JKS trusted";
    private static final Logger logger
            = LoggerFactory.getLogger(JKSTrustedCertificateProvider.class);
    /**
     * Null until the first refresh; after that the same list object is reused and refilled.
     */
    private List<CertificateModel> certificates = null;

    @Override
    public String getId() {
        return providerId;
    }

    private KeyStore getKeyStore() {
        KeyStore ks = null;
        try (InputStream trusted = JKSTrustedCertificateProvider.class.getResourceAsStream("/trusted.jks")) {

            ks = KeyStore.getInstance("JKS");
            ks.load(trusted, "KEYSTORE_PASSWORD".toCharArray());

        } catch (IOException | NoSuchAlgorithmException | CertificateException | KeyStoreException ex) {
            logger.error("", ex);
        }
        // ks is null when getInstance or load threw, since those errors are only logged here.
        return ks;
    }

    @Override
    public Collection<CertificateModel> getCertificates(boolean privateKeyExists) {
        // privateKeyExists is not consulted: every trusted entry is returned, and the returned
        // collection is the cached list itself.
        if (certificates == null) {
            try {
                refreshCertificates();
            } catch (OperationFailedException ex) {
                logger.error("", ex);
            }
        }

        logger.info("providerId:{} certificates.size() = {}", providerId, certificates.size());
        return certificates;
    }

    /**
     * This method loads every certificate present in the trusted keystore
     * and loads it into a list.<br/>
     * @throws md.cts.pkcs11.cards.exceptions.OperationFailedException
     */
    @Override
    public void refreshCertificates() throws OperationFailedException {
        if (certificates == null) {
            certificates = new LinkedList<>();
        } else {
            // Clearing instead of replacing keeps a list already handed out by getCertificates in
            // step with the reloaded contents.
            certificates.clear();
        }

        try {

            KeyStore ks = getKeyStore();

            Enumeration<String> aliasEnum = ks.aliases();

            while (aliasEnum.hasMoreElements()) {

                CertificateModel cert = new CertificateModel();
                String alias = aliasEnum.nextElement();

                try {
                    // The certificate is re-encoded and parsed as an IAIK X509Certificate; if
                    // parsing fails, the alias is logged and skipped and the loop goes on.
                    cert.setCertificate(new X509Certificate(ks.getCertificate(alias).getEncoded()));
                    cert.setLabel(alias);
                    // Key entries mark the model as having a private key; plain certificate
                    // entries get false.
                    cert.setPrivateKeyPresent(ks.isKeyEntry(alias));
                    cert.setProviderId(providerId);

                    certificates.add(cert);
                } catch (CertificateException ex) {
                    logger.error("", ex);
                }

            }

        } catch (KeyStoreException ex) {
            logger.error("", ex);
        }
    }

}
