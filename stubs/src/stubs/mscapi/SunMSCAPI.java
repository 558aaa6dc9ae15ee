// Stand-in for the Windows key store provider SunMSCAPI (Windows only, can't be had here): a provider of that
// name whose KeyStore "Windows-MY" reads the PKCS#12 file named by the setting stubs.mscapi.pkcs12 (password
// in stubs.mscapi.password), as the current user's MY store would list certificates and keys, and whose
// Signatures SHA1withRSA and SHA256withRSA hand the work on to the JDK's own RSA signatures.
package stubs.mscapi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

public final class SunMSCAPI extends Provider {

    private static final long serialVersionUID = 1L;

    public SunMSCAPI() {
        super("SunMSCAPI", "1.0", "Windows-MY key store over a PKCS#12 file");
        // Only Windows-MY is registered here, unlike SunMSCAPI, which also offers a Windows-ROOT
        // key store.
        put("KeyStore.Windows-MY", MyStore.class.getName());
        // Only these two signature algorithms are registered, unlike SunMSCAPI, which also offers
        // further RSA signatures such as SHA384withRSA and SHA512withRSA.
        for (String algorithm : List.of("SHA1withRSA", "SHA256withRSA")) {
            putService(new JdkSignatureService(this, algorithm));
        }
    }

    /**
     * A Signature service whose instances are the JDK's own RSA signatures (SunRsaSign), which sign with the keys
     * the store returns; a java.security.Signature is itself a SignatureSpi.
     */
    private static final class JdkSignatureService extends Service {

        JdkSignatureService(Provider provider, String algorithm) {
            super(provider, "Signature", algorithm, Signature.class.getName(), null, null);
        }

        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            try {
                return Signature.getInstance(getAlgorithm(), "SunRsaSign");
            } catch (NoSuchProviderException ex) {
                throw new NoSuchAlgorithmException(ex);
            }
        }
    }

    public static final class MyStore extends KeyStoreSpi {

        private KeyStore store;
        private char[] password;

        @Override
        public void engineLoad(InputStream stream, char[] ignored) throws IOException, NoSuchAlgorithmException,
                CertificateException {
            password = System.getProperty("stubs.mscapi.password", "").toCharArray();
            try {
                store = KeyStore.getInstance("PKCS12");
            } catch (KeyStoreException ex) {
                throw new IOException(ex);
            }
            String file = System.getProperty("stubs.mscapi.pkcs12");
            if (file == null) {
                store.load(null, null);
                return;
            }
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, password);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] ignored) throws NoSuchAlgorithmException,
                UnrecoverableKeyException {
            try {
                return store.getKey(alias, password);
            } catch (KeyStoreException ex) {
                throw new IllegalStateException(ex);
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return call(() -> store.getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return call(() -> store.getCertificate(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return call(() -> store.getCreationDate(alias));
        }

        @Override
        public Enumeration<String> engineAliases() {
            return call(store::aliases);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return call(() -> store.containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return call(store::size);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return call(() -> store.isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return call(() -> store.isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return call(() -> store.getCertificateAlias(cert));
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) {
            // Adding a key entry throws here, unlike SunMSCAPI, whose Windows-MY store writes the
            // entry into the user's Windows certificate store.
            throw new UnsupportedOperationException("read-only store");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("read-only store");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("read-only store");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            // Deleting throws here, unlike SunMSCAPI, which removes the entry from the Windows
            // store.
            throw new UnsupportedOperationException("read-only store");
        }

        @Override
        public void engineStore(OutputStream stream, char[] pw) {
            throw new UnsupportedOperationException("read-only store");
        }

        private interface StoreCall<T> {
            T run() throws KeyStoreException;
        }

        private static <T> T call(StoreCall<T> c) {
            try {
                return c.run();
            } catch (KeyStoreException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
