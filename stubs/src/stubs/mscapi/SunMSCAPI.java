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
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public final class SunMSCAPI extends Provider {

    private static final long serialVersionUID = 1L;

    public SunMSCAPI() {
        super("SunMSCAPI", "1.0", "Windows-MY key store over a PKCS#12 file");
        put("KeyStore.Windows-MY", MyStore.class.getName());
        put("Signature.SHA1withRSA", Sha1WithRsa.class.getName());
        put("Signature.SHA256withRSA", Sha256WithRsa.class.getName());
    }

    /** A signature of the JDK's provider SunRsaSign, which signs with the keys the store returns. */
    private static class JdkRsaSignature extends SignatureSpi {

        private final Signature jdk;

        JdkRsaSignature(String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException {
            jdk = Signature.getInstance(algorithm, "SunRsaSign");
        }

        @Override
        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            jdk.initVerify(publicKey);
        }

        @Override
        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            jdk.initSign(privateKey);
        }

        @Override
        protected void engineUpdate(byte b) throws SignatureException {
            jdk.update(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
            jdk.update(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            return jdk.sign();
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
            return jdk.verify(sigBytes);
        }

        @Override
        @Deprecated
        protected void engineSetParameter(String param, Object value) {
            throw new UnsupportedOperationException("no parameters");
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String param) {
            throw new UnsupportedOperationException("no parameters");
        }
    }

    public static final class Sha1WithRsa extends JdkRsaSignature {
        public Sha1WithRsa() throws NoSuchAlgorithmException, NoSuchProviderException {
            super("SHA1withRSA");
        }
    }

    public static final class Sha256WithRsa extends JdkRsaSignature {
        public Sha256WithRsa() throws NoSuchAlgorithmException, NoSuchProviderException {
            super("SHA256withRSA");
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
