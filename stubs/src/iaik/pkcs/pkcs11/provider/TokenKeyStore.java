// Stand-in for IAIK's iaik.pkcs.pkcs11.provider.TokenKeyStore (IAIK's PKCS#11 provider can't be had): the token's certificates and keys as a KeyStore, over the PKCS#11 wrapper.
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * Read-only and always loaded. The aliases are the labels of the token's X.509 certificates;
 * the key of an alias is the private key sharing the certificate's CKA_ID. Finding a private key
 * may need a login, which the provider's LoginManager is asked for.
 */
public class TokenKeyStore extends KeyStore {

    TokenKeyStore(TokenManager tokenManager, IAIKPkcs11 provider) {
        super(new Spi(tokenManager), provider, "PKCS11");
        try {
            load(null, null);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static final class Spi extends KeyStoreSpi {

        private final TokenManager tokenManager;

        Spi(TokenManager tokenManager) {
            this.tokenManager = tokenManager;
        }

        private static X509PublicKeyCertificate certificateTemplate(String label) {
            X509PublicKeyCertificate template = new X509PublicKeyCertificate();
            if (label != null) {
                template.getLabel().setCharArrayValue(label.toCharArray());
            }
            return template;
        }

        private List<X509PublicKeyCertificate> certificates(String label) throws KeyStoreException {
            List<X509PublicKeyCertificate> found = new ArrayList<>();
            try {
                Session session = tokenManager.getSession(false);
                try {
                    for (iaik.pkcs.pkcs11.objects.Object object : TokenManager.find(session, certificateTemplate(label))) {
                        found.add((X509PublicKeyCertificate) object);
                    }
                } finally {
                    tokenManager.closeSession(session);
                }
            } catch (TokenException ex) {
                throw new KeyStoreException(ex);
            }
            return found;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
            try {
                Session session = tokenManager.getSession(false);
                try {
                    List<iaik.pkcs.pkcs11.objects.Object> certs = TokenManager.find(session, certificateTemplate(alias));
                    if (certs.isEmpty()) {
                        return null;
                    }
                    PrivateKey template = new PrivateKey();
                    template.getId().setByteArrayValue(((X509PublicKeyCertificate) certs.get(0)).getId().getByteArrayValue());
                    List<iaik.pkcs.pkcs11.objects.Object> keys = TokenManager.find(session, template);
                    if (keys.isEmpty() && !TokenManager.isLoggedIn(session)) {
                        // private keys are seen only after a login
                        tokenManager.login(session);
                        keys = TokenManager.find(session, template);
                    }
                    return keys.isEmpty() ? null : new TokenPrivateKey(tokenManager, (PrivateKey) keys.get(0));
                } finally {
                    tokenManager.closeSession(session);
                }
            } catch (TokenException | IAIKPkcs11AuthenticationException ex) {
                UnrecoverableKeyException failure = new UnrecoverableKeyException(ex.getMessage());
                failure.initCause(ex);
                throw failure;
            }
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            try {
                List<X509PublicKeyCertificate> certs = certificates(alias);
                if (alias == null || certs.isEmpty()) {
                    return null;
                }
                byte[] der = certs.get(0).getValue().getByteArrayValue();
                return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
            } catch (KeyStoreException | CertificateException ex) {
                return null;
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }

        @Override
        public Enumeration<String> engineAliases() {
            List<String> aliases = new ArrayList<>();
            try {
                for (X509PublicKeyCertificate cert : certificates(null)) {
                    char[] label = cert.getLabel().getCharArrayValue();
                    if (label != null) {
                        aliases.add(new String(label));
                    }
                }
            } catch (KeyStoreException ex) {
                // an unreadable token shows no aliases
            }
            return Collections.enumeration(aliases);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return Collections.list(engineAliases()).contains(alias);
        }

        @Override
        public int engineSize() {
            return Collections.list(engineAliases()).size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return engineContainsAlias(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (String alias : Collections.list(engineAliases())) {
                if (cert.equals(engineGetCertificate(alias))) {
                    return alias;
                }
            }
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("Read-only token key store");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Read-only token key store");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Read-only token key store");
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            throw new KeyStoreException("Read-only token key store");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("Read-only token key store");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // the token is read live; nothing to load
        }
    }
}
