// Stand-in for IAIK's iaik.xml.crypto.dsig.DigestMethodImpl (IAIK XML security can't be had): an XML digest
// method with the JCA message digest it names.
package iaik.xml.crypto.dsig;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Map;

import javax.xml.crypto.dsig.DigestMethod;

public class DigestMethodImpl implements DigestMethod {

    private static final Map<String, String> JCA = Map.of(
            DigestMethod.SHA1, "SHA-1",
            "http://www.w3.org/2001/04/xmldsig-more#sha224", "SHA-224",
            DigestMethod.SHA256, "SHA-256",
            "http://www.w3.org/2001/04/xmldsig-more#sha384", "SHA-384",
            DigestMethod.SHA512, "SHA-512");

    private final String algorithm;
    private final AlgorithmParameterSpec params;

    /** Any algorithm URI is kept, so digest methods read from a document can name unsupported ones. */
    public DigestMethodImpl(String algorithm, AlgorithmParameterSpec params) {
        this.algorithm = algorithm;
        this.params = params;
    }

    public static boolean isSupported(String algorithm) {
        return JCA.containsKey(algorithm);
    }

    /** A JCA message digest for the given XML digest method URI. */
    public static MessageDigest messageDigest(String algorithm) throws NoSuchAlgorithmException {
        String jca = JCA.get(algorithm);
        if (jca == null) {
            throw new NoSuchAlgorithmException("Unsupported digest method " + algorithm);
        }
        return MessageDigest.getInstance(jca);
    }

    @Override
    public String getAlgorithm() {
        return algorithm;
    }

    @Override
    public AlgorithmParameterSpec getParameterSpec() {
        return params;
    }

    @Override
    public boolean isFeatureSupported(String feature) {
        if (feature == null) {
            throw new NullPointerException();
        }
        return false;
    }
}
