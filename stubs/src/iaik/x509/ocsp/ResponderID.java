// Stand-in for IAIK's iaik.x509.ocsp.ResponderID (IAIK JCE can't be had): an OCSP responder identified by name or by
// the SHA-1 hash of its public key, over BouncyCastle.
package iaik.x509.ocsp;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class ResponderID {

    private final org.bouncycastle.asn1.ocsp.ResponderID id;

    ResponderID(org.bouncycastle.asn1.ocsp.ResponderID id) {
        this.id = id;
    }

    /** Whether the certificate is the one this ID names (by subject, or by the key hash). */
    public boolean isResponderIdFor(X509Certificate certificate) throws NoSuchAlgorithmException {
        if (id.getName() != null) {
            return id.getName().equals(X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded()));
        }
        byte[] key = SubjectPublicKeyInfo.getInstance(certificate.getPublicKey().getEncoded())
                .getPublicKeyData().getBytes();
        return Arrays.equals(id.getKeyHash(), MessageDigest.getInstance("SHA-1").digest(key));
    }
}
