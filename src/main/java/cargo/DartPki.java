/*
 * Static helpers over the Java security API that all request the BC provider: parsing DER
 * certificates, checking a certificate's validity period, rebuilding RSA and EC public keys from
 * raw components, verifying SHA-256 RSA signatures and checking a new certificate against its
 * issuer. Errors are logged and turned into null or false instead of thrown, so callers must check
 * results. DartModule.delete relies on isValid to decide which certificates to destroy.
 */
package cargo;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DartPki {
    private static final Logger logger = LoggerFactory.getLogger(DartPki.class);

    /**
     * Returns null for null input, for malformed data, or when the BC provider is not registered,
     * since each of these surfaces as a GeneralSecurityException or a null check.
     */
    public static X509Certificate certFromDer(byte[] der) {
        if (der == null) return null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
            ByteArrayInputStream in = new ByteArrayInputStream(der);
            return (X509Certificate) cf.generateCertificate(in);
        } catch (GeneralSecurityException ex) {
            logger.error("", ex);
            return null;
        }
    }

    /**
     * Checks only the validity period against the current time, not the signature or chain;
     * unparseable input counts as invalid.
     */
    public static boolean isValid(byte[] der) {
        X509Certificate cert = certFromDer(der);
        if (cert == null) return false;
        try {
            cert.checkValidity();
            return true;
        } catch (CertificateException ex) {
            logger.error("", ex);
            return false;
        }
    }

    public static RSAPublicKey rsaKeyFromBytes(byte[] modulusBytes, byte[] exponentBytes) {
        if (modulusBytes == null
                || exponentBytes == null
        ) {
            return null;
        }
        // Extract the RSA public key modulus and exponent
        BigInteger modulus = new BigInteger(1, modulusBytes);
        // Signum 1 reads both arrays as unsigned big-endian, so a leading byte 0x80 gives 128, not
        // a negative value.
        BigInteger exponent = new BigInteger(1, exponentBytes);
        // Create a KeySpec for the RSA public key
        RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA", "BC");
            return (RSAPublicKey) factory.generatePublic(spec);
        } catch (GeneralSecurityException ex) {
            logger.error("", ex);
            return null;
        }
    }

    /**
     * Rebuilds the curve parameters from curveName, then the key from the point (x, y); returns
     * null on null input, a curve name BC does not know, or any provider error.
     */
    public static ECPublicKey ecKeyFromBytes(byte[] affineX, byte[] affineY, String curveName) {
        if (affineX == null
                || affineY == null
                || curveName == null
        ) {
            return null;
        }
        // Coordinates are read as unsigned big-endian, the same as the RSA components.
        BigInteger x = new BigInteger(1, affineX);
        BigInteger y = new BigInteger(1, affineY);
        ECPoint w = new ECPoint(x, y); // Create an ECPoint from the x and y coordinates
        try {
            AlgorithmParameters algoParams = AlgorithmParameters.getInstance("EC", "BC"); // Create ECParameterSpec from the curve name (e.g., "secp256r1")
            algoParams.init(new ECGenParameterSpec(curveName));
            ECParameterSpec params = algoParams.getParameterSpec(ECParameterSpec.class);
            ECPublicKeySpec spec = new ECPublicKeySpec(w, params); // Create an ECPublicKeySpec
            KeyFactory factory = KeyFactory.getInstance("EC", "BC");
            return (ECPublicKey) factory.generatePublic(spec);
        } catch (GeneralSecurityException ex) {
            logger.error("", ex);
            return null;
        }
    }

    /**
     * Hashes data with SHA-256 and checks signatureBytes as SHA256withRSA over that hash, which
     * matches DartModule.sign. A wrong signature, a provider error and a bad key all give false.
     */
    public static boolean verify(PublicKey key, byte[] signatureBytes, byte[] data) {
        try {
            // Create a MessageDigest for SHA-256
            MessageDigest digest = MessageDigest.getInstance("SHA-256", "BC");
            // Update the digest with the data to be hashed
            digest.update(data);
            // Compute the hash digest
            byte[] hash = digest.digest();
            // Create a Signature object and initialize it with the public key
            Signature sign = Signature.getInstance("SHA256withRSA", "BC");
            // A key that is not RSA makes this throw InvalidKeyException, which is caught below
            // and reported as false.
            sign.initVerify(key);
            // Update the signature object with the hash
            sign.update(hash);
            // Verify the signature
            return sign.verify(signatureBytes);
        } catch (GeneralSecurityException ex) {
            logger.error("", ex);
            return false;
        }
    }
    
    /**
     * Both arguments are Base64 DER certificates. Returns true only if the issuer's public key
     * verifies the new certificate's signature and the current time is after notBefore minus one
     * hour and before notAfter.
     */
    public static boolean checkNew(String new_certificate, String issuer_certificate) {
        // Invalid Base64 makes decode throw IllegalArgumentException, which is not caught here.
        byte[] newDer = Base64.getDecoder().decode(new_certificate);
        X509Certificate newCer = certFromDer(newDer);
        byte[] issuerDer = Base64.getDecoder().decode(issuer_certificate);
        X509Certificate issuerCer = certFromDer(issuerDer);
        if (newCer == null || issuerCer == null) return false;
        try {
            newCer.verify(issuerCer.getPublicKey(), "BC");
        } catch (GeneralSecurityException ex) {
            logger.error("", ex);
            return false;
        }
        Instant now = Instant.now();
        Instant notBefore = newCer.getNotBefore().toInstant();
        Instant notAfter = newCer.getNotAfter().toInstant();
        // Example: with notBefore 10:00 and notAfter 18:00, the check passes from just after 09:00
        // until just before 18:00; both bounds are exclusive.
        Duration window = Duration.ofHours(1);
        return now.isAfter(notBefore.minus(window)) && now.isBefore(notAfter);
    }
}
