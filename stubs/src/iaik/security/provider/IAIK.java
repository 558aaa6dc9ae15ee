// Stand-in for IAIK's iaik.security.provider.IAIK (IAIK JCE can't be had): a JCA provider named "IAIK" whose
// Signature services (RSA, RSASSA-PSS, ECDSA with SHA-1/SHA-2) hand the work to BouncyCastle.
package iaik.security.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class IAIK extends Provider {

    private static final long serialVersionUID = 1L;

    private static final String NAME = "IAIK";
    private static final IAIK INSTANCE = new IAIK();
    private static final Provider WORKER = new BouncyCastleProvider();

    private IAIK() {
        super(NAME, "1.0", "Signatures handed to BouncyCastle");
        // Only Signature services are registered here, each of them run by BouncyCastle. The real
        // IAIK JCE provider is a full provider that also offers its own message digests, ciphers,
        // key factories and other services, so asking this stub for anything but these signatures
        // finds nothing under "IAIK".
        for (String digest : List.of("SHA1", "SHA224", "SHA256", "SHA384", "SHA512")) {
            for (String key : List.of("RSA", "ECDSA")) {
                putService(new DelegatingService(this, digest + "with" + key));
            }
        }
        putService(new DelegatingService(this, "RSASSA-PSS"));
    }

    /** The provider, one instance. */
    public static Provider getInstance() {
        return INSTANCE;
    }

    /** Adds the provider at the end of the JCA list, unless it is already there. */
    public static void addAsProvider() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(INSTANCE);
        }
    }

    private static final class DelegatingService extends Service {

        DelegatingService(Provider provider, String algorithm) {
            super(provider, "Signature", algorithm, DelegatingSignature.class.getName(), null, null);
        }

        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            return new DelegatingSignature(Signature.getInstance(getAlgorithm(), WORKER));
        }
    }

    /** A SignatureSpi whose every step is done by a BouncyCastle Signature. */
    private static final class DelegatingSignature extends SignatureSpi {

        private final Signature worker;

        DelegatingSignature(Signature worker) {
            this.worker = worker;
        }

        @Override
        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            worker.initVerify(publicKey);
        }

        @Override
        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            worker.initSign(privateKey);
        }

        @Override
        protected void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
            worker.initSign(privateKey, random);
        }

        @Override
        protected void engineUpdate(byte b) throws SignatureException {
            worker.update(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
            worker.update(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            return worker.sign();
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
            return worker.verify(sigBytes);
        }

        @Override
        protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
            worker.setParameter(params);
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return worker.getParameters();
        }

        @Override
        @Deprecated
        protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
            throw new InvalidParameterException("Not supported");
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String param) throws InvalidParameterException {
            throw new InvalidParameterException("Not supported");
        }
    }
}
