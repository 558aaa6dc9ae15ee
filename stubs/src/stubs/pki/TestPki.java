// Stands in for the qualified CA (it can't be had): a small real test PKI made with BouncyCastle into a folder.
package stubs.pki;

import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A root CA, the issuing CA {@code CN=MDQSign, C=MD}, a signer, a TSA and an OCSP responder certificate, their
 * CRLs, trusted.jks (the root and the issuing CA, as a trust store with its CA certificates) and signer.p12, written into {@link #dir}. Certificates name their issuer's CRL by a
 * {@code file:} URI, or with an HTTP base by {@code <base>/crl/<ca>.crl}, then also naming {@code <base>/ocsp}.
 */
public final class TestPki {

    /** Password of trusted.jks, the one JKSTrustedCertificateProvider opens it with. */
    public static final String STORE_PASSWORD = "KEYSTORE_PASSWORD";
    /** Password of the PKCS#12 files. */
    public static final String P12_PASSWORD = "123456";
    /** A policy OID GlobalCertificateProvider accepts for operations 1 and 2. */
    public static final String POLICY = "1.2.498.3.14.1.1";
    /** The TSA's policy (an example arc). */
    public static final String TSA_POLICY = "2.999.1.1";
    public static final int SIGNING_ONLY = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
    public static final int SIGNER_USAGE = SIGNING_ONLY | KeyUsage.keyEncipherment;
    static final long DAY = 24L * 60 * 60 * 1000;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A CA: its certificate, key and revocation state; {@link #crl} is its latest CRL (DER). */
    public static final class Ca {
        public final String name;
        public final X509Certificate cert;
        public final PrivateKey key;
        final Ca parent;
        final Set<BigInteger> issued = ConcurrentHashMap.newKeySet();
        final Map<BigInteger, Date> revoked = new ConcurrentHashMap<>();
        private BigInteger crlNumber = BigInteger.ZERO;
        private volatile byte[] crl;

        Ca(String name, Issued self, Ca parent) {
            this.name = name;
            this.cert = self.cert();
            this.key = self.key();
            this.parent = parent;
        }

        public byte[] crl() {
            return crl;
        }
    }

    /** A certificate with its private key (null when the key was given as a public key only) and its issuer. */
    public record Issued(X509Certificate cert, PrivateKey key, Ca issuer) {
        /** The certificate followed by its CA certificates up to the top. */
        public X509Certificate[] chain() {
            List<X509Certificate> chain = new ArrayList<>(List.of(cert));
            for (Ca ca = issuer; ca != null; ca = ca.parent) {
                chain.add(ca.cert);
            }
            return chain.toArray(new X509Certificate[0]);
        }
    }

    public final Path dir;
    /** Null: CRLs are named by file: URIs and no OCSP location is given. */
    public final String httpBase;
    public final List<Ca> cas = new CopyOnWriteArrayList<>();
    public final Ca root;
    public final Ca issuing;
    public final Issued signer;
    public final Issued tsa;
    public final Issued ocsp;

    public static TestPki create(Path dir) throws Exception {
        return new TestPki(dir, null);
    }

    /** @param httpBase e.g. {@code http://127.0.0.1:8080}, or null for file: CRL URIs */
    public static TestPki create(Path dir, String httpBase) throws Exception {
        return new TestPki(dir, httpBase);
    }

    private TestPki(Path dir, String httpBase) throws Exception {
        this.dir = Files.createDirectories(dir);
        this.httpBase = httpBase;
        root = newCa("root", "CN=Test Root CA, O=Test PKI, C=MD", null);
        issuing = newCa("issuing", "CN=MDQSign, C=MD", root);
        Date now = new Date();
        Date from = new Date(now.getTime() - DAY);
        Date to = new Date(now.getTime() + 365 * DAY);
        signer = issue(issuing, "CN=Test Signer, O=Test Organization, C=MD", from, to, SIGNER_USAGE, POLICY, null);
        tsa = issue(issuing, "CN=Test TSA, O=Test PKI, C=MD", from, to, SIGNING_ONLY, null, null,
                KeyPurposeId.id_kp_timeStamping);
        ocsp = issue(issuing, "CN=Test OCSP Responder, O=Test PKI, C=MD", from, to, KeyUsage.digitalSignature,
                null, null, KeyPurposeId.id_kp_OCSPSigning);
        KeyStore trusted = KeyStore.getInstance("JKS");
        trusted.load(null, null);
        trusted.setCertificateEntry("root", root.cert);
        trusted.setCertificateEntry("issuing", issuing.cert);
        try (OutputStream out = Files.newOutputStream(dir.resolve("trusted.jks"))) {
            trusted.store(out, STORE_PASSWORD.toCharArray());
        }
        writeP12(signer, dir.resolve("signer.p12"));
        for (var e : Map.of("root", root.cert, "issuing", issuing.cert, "signer", signer.cert, "tsa", tsa.cert,
                "ocsp", ocsp.cert).entrySet()) {
            writePem(e.getValue(), dir.resolve(e.getKey() + ".pem"));
        }
    }

    /**
     * A new CA under {@code parent}, or a self-signed one (not in trusted.jks) when parent is null. Its CRL is
     * written to {@code <name>.crl}.
     */
    public synchronized Ca newCa(String name, String subject, Ca parent) throws Exception {
        KeyPair pair = rsa();
        Date now = new Date();
        Issued self = parent == null
                ? build(subject, pair.getPublic(), new X500Principal(subject), pair.getPrivate(), pair.getPublic(), null,
                        new Date(now.getTime() - DAY), new Date(now.getTime() + 3650 * DAY), -1, null, pair)
                : issueWith(parent, subject, new Date(now.getTime() - DAY), new Date(now.getTime() + 1825 * DAY),
                        -1, null, pair);
        Ca ca = new Ca(name, self, parent);
        cas.add(ca);
        reissueCrl(ca);
        return ca;
    }

    /** An end-entity certificate of the issuing CA with the signer's usages and policy, valid until notAfter. */
    public Issued issue(String subject, Date notAfter) throws Exception {
        return issue(issuing, subject, new Date(System.currentTimeMillis() - DAY), notAfter, SIGNER_USAGE, POLICY, null);
    }

    /** Like {@link #issue(String, Date)} but for signing only (no keyEncipherment), valid a year. */
    public Issued issueSigningOnly(String subject) throws Exception {
        return issue(issuing, subject, new Date(System.currentTimeMillis() - DAY),
                new Date(System.currentTimeMillis() + 365 * DAY), SIGNING_ONLY, POLICY, null);
    }

    /**
     * An end-entity certificate.
     *
     * @param keyUsage bits of {@link KeyUsage} (0: no key-usage extension)
     * @param policy   policy OID, or null for no certificatePolicies extension
     * @param key      the public key to certify, or null to generate an RSA key pair
     * @param purposes extended key usages, marked critical
     */
    public Issued issue(Ca ca, String subject, Date notBefore, Date notAfter, int keyUsage, String policy,
                        PublicKey key, KeyPurposeId... purposes) throws Exception {
        KeyPair pair = key == null ? rsa() : new KeyPair(key, null);
        return issueWith(ca, subject, notBefore, notAfter, keyUsage, policy, pair, purposes);
    }

    private synchronized Issued issueWith(Ca ca, String subject, Date notBefore, Date notAfter, int keyUsage,
                                      String policy, KeyPair pair, KeyPurposeId... purposes) throws Exception {
        Issued issued = build(subject, pair.getPublic(), ca.cert.getSubjectX500Principal(), ca.key,
                ca.cert.getPublicKey(), ca, notBefore, notAfter, keyUsage, policy, pair, purposes);
        ca.issued.add(issued.cert().getSerialNumber());
        return issued;
    }

    /** keyUsage -1 makes a CA certificate. */
    private Issued build(String subject, PublicKey key, X500Principal issuerName, PrivateKey issuerKey, PublicKey issuerPublic,
                         Ca ca, Date notBefore, Date notAfter, int keyUsage, String policy, KeyPair pair,
                         KeyPurposeId... purposes) throws Exception {
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        var builder = new JcaX509v3CertificateBuilder(issuerName, new BigInteger(63, RANDOM).add(BigInteger.ONE),
                notBefore, notAfter, new X500Principal(subject), key);
        boolean isCa = keyUsage < 0;
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
        if (isCa || keyUsage != 0) {
            builder.addExtension(Extension.keyUsage, true,
                    new KeyUsage(isCa ? KeyUsage.keyCertSign | KeyUsage.cRLSign : keyUsage));
        }
        builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(key));
        builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(issuerPublic));
        if (policy != null) {
            builder.addExtension(Extension.certificatePolicies, false,
                    new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(policy))));
        }
        if (purposes.length > 0) {
            builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(purposes));
            if (List.of(purposes).contains(KeyPurposeId.id_kp_OCSPSigning)) {
                builder.addExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck, false, DERNull.INSTANCE);
            }
        }
        if (ca != null) {
            GeneralName crl = new GeneralName(GeneralName.uniformResourceIdentifier, crlUri(ca));
            builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[]{
                    new DistributionPoint(new DistributionPointName(new GeneralNames(crl)), null, null)}));
            if (httpBase != null) {
                builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                        new AccessDescription(AccessDescription.id_ad_ocsp,
                                new GeneralName(GeneralName.uniformResourceIdentifier, httpBase + "/ocsp"))));
            }
        }
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(builder.build(signer(issuerKey)));
        return new Issued(cert, pair.getPrivate(), ca);
    }

    public String crlUri(Ca ca) {
        return httpBase != null ? httpBase + "/crl/" + ca.name + ".crl" : dir.resolve(ca.name + ".crl").toUri().toString();
    }

    /** The CA that issued {@code cert} (by name and signature), or null. */
    public Ca issuerOf(X509Certificate cert) {
        for (Ca ca : cas) {
            try {
                if (ca.cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                    cert.verify(ca.cert.getPublicKey());
                    return ca;
                }
            } catch (Exception e) {
                // another CA of the same name
            }
        }
        return null;
    }

    /** Revokes {@code cert} as of {@code date} and reissues its CA's CRL. */
    public synchronized void revoke(X509Certificate cert, Date date) throws Exception {
        Ca ca = issuerOf(cert);
        if (ca == null) {
            throw new IllegalArgumentException("Not issued here: " + cert.getSubjectX500Principal());
        }
        ca.revoked.put(cert.getSerialNumber(), date);
        reissueCrl(ca);
    }

    /** Issues a new CRL of {@code ca} now (valid 7 days), writes it to {@code <name>.crl} and returns it. */
    public synchronized byte[] reissueCrl(Ca ca) throws Exception {
        Date now = new Date();
        var builder = new JcaX509v2CRLBuilder(ca.cert, now);
        builder.setNextUpdate(new Date(now.getTime() + 7 * DAY));
        for (var e : ca.revoked.entrySet()) {
            builder.addCRLEntry(e.getKey(), e.getValue(), CRLReason.unspecified);
        }
        ca.crlNumber = ca.crlNumber.add(BigInteger.ONE);
        builder.addExtension(Extension.cRLNumber, false, new CRLNumber(ca.crlNumber));
        builder.addExtension(Extension.authorityKeyIdentifier, false,
                new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(ca.cert.getPublicKey()));
        ca.crl = builder.build(signer(ca.key)).getEncoded();
        Files.write(dir.resolve(ca.name + ".crl"), ca.crl);
        return ca.crl;
    }

    /** Writes the key and chain of {@code entity} as PKCS#12 (alias {@code signer}, {@link #P12_PASSWORD}). */
    public void writeP12(Issued entity, Path file) throws Exception {
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(null, null);
        p12.setKeyEntry("signer", entity.key(), P12_PASSWORD.toCharArray(), (Certificate[]) entity.chain());
        try (OutputStream out = Files.newOutputStream(file)) {
            p12.store(out, P12_PASSWORD.toCharArray());
        }
    }

    /** Writes a certificate, CRL or key as PEM. */
    public static void writePem(Object object, Path file) throws Exception {
        try (JcaPEMWriter pem = new JcaPEMWriter(Files.newBufferedWriter(file))) {
            pem.writeObject(object);
        }
    }

    static ContentSigner signer(PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(key);
    }

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }
}
