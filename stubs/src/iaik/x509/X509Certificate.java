// Stand-in for IAIK's iaik.x509.X509Certificate (IAIK JCE can't be had): a java.security.cert.X509Certificate
// built from DER/PEM bytes or a stream, delegating to the JDK's certificate parser; names as Name, extensions parsed over BouncyCastle.
package iaik.x509;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Set;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CertificatePolicies;

import org.bouncycastle.asn1.ASN1OctetString;

public class X509Certificate extends java.security.cert.X509Certificate {

    private static final long serialVersionUID = 1L;

    private final java.security.cert.X509Certificate cert;

    public X509Certificate(byte[] encoded) throws CertificateException {
        this.cert = parse(new ByteArrayInputStream(encoded));
    }

    /** Reads one certificate from the stream. */
    public X509Certificate(InputStream in) throws IOException, CertificateException {
        this.cert = parse(in);
    }

    private static java.security.cert.X509Certificate parse(InputStream in) throws CertificateException {
        return (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }

    /**
     * The extension {@code oid} parsed as its class (certificate policies, CRL distribution points, authority
     * information access), any other one as a plain {@link V3Extension}; null when the certificate lacks it.
     */
    public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
        byte[] wrapped = cert.getExtensionValue(oid.getID());
        if (wrapped == null) {
            return null;
        }
        V3Extension extension;
        // Only these three OIDs get a parsing class in this stub. Any other extension comes back
        // as a plain V3Extension holding the raw value. That includes basic constraints, which
        // IAIK's library returns as its own parsed extension class.
        switch (oid.getID()) {
            case "2.5.29.32": extension = new CertificatePolicies(); break;
            case "2.5.29.31": extension = new CRLDistributionPoints(); break;
            case "1.3.6.1.5.5.7.1.1": extension = new AuthorityInfoAccess(); break;
            default: extension = new V3Extension(oid);
        }
        byte[] value;
        try {
            value = ASN1OctetString.getInstance(wrapped).getOctets();
        } catch (RuntimeException ex) {
            throw new X509ExtensionInitException("Extension " + oid + " is not an OCTET STRING", ex);
        }
        extension.init(value);
        Set<String> critical = cert.getCriticalExtensionOIDs();
        extension.setCritical(critical != null && critical.contains(oid.getID()));
        return extension;
    }

    @Override public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException { cert.checkValidity(); }
    @Override public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException { cert.checkValidity(date); }
    @Override public int getVersion() { return cert.getVersion(); }
    @Override public BigInteger getSerialNumber() { return cert.getSerialNumber(); }
    @Override public Name getIssuerDN() { return new Name(cert.getIssuerX500Principal().getEncoded()); }
    @Override public Name getSubjectDN() { return new Name(cert.getSubjectX500Principal().getEncoded()); }
    @Override public javax.security.auth.x500.X500Principal getIssuerX500Principal() { return cert.getIssuerX500Principal(); }
    @Override public javax.security.auth.x500.X500Principal getSubjectX500Principal() { return cert.getSubjectX500Principal(); }
    @Override public Date getNotBefore() { return cert.getNotBefore(); }
    @Override public Date getNotAfter() { return cert.getNotAfter(); }
    @Override public byte[] getTBSCertificate() throws CertificateEncodingException { return cert.getTBSCertificate(); }
    @Override public byte[] getSignature() { return cert.getSignature(); }
    @Override public String getSigAlgName() { return cert.getSigAlgName(); }
    @Override public String getSigAlgOID() { return cert.getSigAlgOID(); }
    @Override public byte[] getSigAlgParams() { return cert.getSigAlgParams(); }
    @Override public boolean[] getIssuerUniqueID() { return cert.getIssuerUniqueID(); }
    @Override public boolean[] getSubjectUniqueID() { return cert.getSubjectUniqueID(); }
    @Override public boolean[] getKeyUsage() { return cert.getKeyUsage(); }
    @Override public java.util.List<String> getExtendedKeyUsage() throws java.security.cert.CertificateParsingException { return cert.getExtendedKeyUsage(); }
    @Override public int getBasicConstraints() { return cert.getBasicConstraints(); }
    @Override public byte[] getEncoded() throws CertificateEncodingException { return cert.getEncoded(); }
    @Override public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException { cert.verify(key); }
    @Override public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException { cert.verify(key, sigProvider); }
    @Override public void verify(PublicKey key, Provider sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, SignatureException { cert.verify(key, sigProvider); }
    @Override public String toString() { return cert.toString(); }
    @Override public PublicKey getPublicKey() { return cert.getPublicKey(); }
    @Override public boolean hasUnsupportedCriticalExtension() { return cert.hasUnsupportedCriticalExtension(); }
    @Override public Set<String> getCriticalExtensionOIDs() { return cert.getCriticalExtensionOIDs(); }
    @Override public Set<String> getNonCriticalExtensionOIDs() { return cert.getNonCriticalExtensionOIDs(); }
    @Override public byte[] getExtensionValue(String oid) { return cert.getExtensionValue(oid); }
}
