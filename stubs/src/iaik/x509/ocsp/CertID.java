// Stand-in for IAIK's iaik.x509.ocsp.CertID (IAIK JCE can't be had): an OCSP certificate identifier (hashes of the
// issuer's name and key, and the serial number), over BouncyCastle.
package iaik.x509.ocsp;

import iaik.asn1.structures.AlgorithmID;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class CertID {

    private final org.bouncycastle.asn1.ocsp.CertID certID;

    public CertID(AlgorithmID hashAlgorithm, X509Certificate issuer, X509Certificate certificate)
            throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(hashAlgorithm.getImplementationName());
        byte[] nameHash = md.digest(issuer.getSubjectX500Principal().getEncoded());
        byte[] keyHash = md.digest(SubjectPublicKeyInfo.getInstance(issuer.getPublicKey().getEncoded())
                .getPublicKeyData().getBytes());
        certID = new org.bouncycastle.asn1.ocsp.CertID(hashAlgorithm.toASN1(), new DEROctetString(nameHash),
                new DEROctetString(keyHash), new ASN1Integer(certificate.getSerialNumber()));
    }

    org.bouncycastle.asn1.ocsp.CertID toASN1() {
        return certID;
    }

    /** Same hash algorithm, hashes and serial number (hash algorithm parameters are not compared). */
    boolean matches(org.bouncycastle.asn1.ocsp.CertID other) {
        return certID.getHashAlgorithm().getAlgorithm().equals(other.getHashAlgorithm().getAlgorithm())
                && certID.getIssuerNameHash().equals(other.getIssuerNameHash())
                && certID.getIssuerKeyHash().equals(other.getIssuerKeyHash())
                && certID.getSerialNumber().equals(other.getSerialNumber());
    }
}
