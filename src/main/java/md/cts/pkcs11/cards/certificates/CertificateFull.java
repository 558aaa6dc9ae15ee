/*
 * Groups the PKCS#11 certificate, public key and private key objects of one token entry, which are
 * filled in one object at a time through addObject. The certificate's value bytes are parsed
 * lazily into an IAIK X509Certificate on the first getCert call, and that parsed form feeds
 * getName, the policy checks and save. equals compares the id and all three object references,
 * while hashCode uses only the id, so entries with equal ids share a hash. getName builds a
 * display name from the subject and the first certificate policy OID.
 */
package md.cts.pkcs11.cards.certificates;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.PolicyInformation;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.CertificatePolicies;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import md.cts.pkcs11.util.ByteArrayWrapper;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CertificateFull {

    private static final Logger logger = LoggerFactory.getLogger(CertificateFull.class);
    /**
     * Set by every addObject call that matches a type, so the id of the last added object wins; it
     * stays null if the constructor was given null.
     */
    private byte[] id;
    private X509PublicKeyCertificate certificateObject = null;
    private PrivateKey privateKeyObject = null;
    private PublicKey publicKeyObject = null;
    private String label;
    /**
     * Volatile so that the double-checked lock in getCert publishes the parsed certificate to
     * other threads.
     */
    private volatile X509Certificate certificate = null;

    public CertificateFull(iaik.pkcs.pkcs11.objects.Object object) {
        addObject(object);
    }

    public void addObject(iaik.pkcs.pkcs11.objects.Object object) {
        if (object == null) {
            return;
        }
        if (object instanceof X509PublicKeyCertificate certObj) {
            this.setCertificateObject(certObj);
            // A missing label attribute yields the text "Unnamed" rather than null.
            this.label = certObj.getLabel() != null ? certObj.getLabel().toString() : "Unnamed";
            this.id = certObj.getId().getByteArrayValue();
        }

        if (object instanceof PublicKey pubKeyObj) {
            this.setPublicKeyObject(pubKeyObj);
            this.id = pubKeyObj.getId().getByteArrayValue();
        }

        if (object instanceof PrivateKey privateKeyObj) {
            this.setPrivateKeyObject(privateKeyObj);
            this.id = privateKeyObj.getId().getByteArrayValue();
        }
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        X509Certificate certificate = this.getCert();
        if (certificate == null) {
            return "";
        }
        Name n = (Name) certificate.getSubjectDN();
        String dn = n.getRDN(ObjectID.commonName);
        if (dn == null) {
            dn = n.getRDN(ObjectID.organizationalUnit);
        }
        if (dn == null) {
            dn = n.getRDN(ObjectID.organization);
        }
        StringBuilder name = new StringBuilder();
        name.append(dn);

        List<PolicyInformation> policyInfoList = this.getListOfPolicies();
        // Only the first policy, in the extension's order, is shown; a certificate without a
        // policies extension gets the bare name.
        if (policyInfoList.size() > 0) {
            PolicyInformation policyInformation = policyInfoList.get(0);
            String oid = policyInformation.getPolicyIdentifier().getID();
            name.append(" (").append(oid).append(")");
        }

        return name.toString();
    }

    public byte[] getId() {
        return this.id;
    }

    /**
     * Returns an empty list when there is no certificate object, when the policies extension is
     * absent or of another type, or when it fails to initialise, in which case the error is
     * logged.
     */
    private List<PolicyInformation> getListOfPolicies() {
        List<PolicyInformation> policyInfoList = new ArrayList<>();
        if (!this.hasCert()) {
            return policyInfoList;
        }

        try {
            V3Extension policyExtension = this.getCert().getExtension(CertificatePolicies.oid);
            if (policyExtension instanceof CertificatePolicies policies) {
                policyInfoList.addAll(Arrays.asList(policies.getPolicyInformation()));
            }
            return policyInfoList;
        } catch (X509ExtensionInitException ex) {
            logger.error("", ex);
            return policyInfoList;
        }

    }

    /**
     * True only when oid is non-null and equals the identifier of one of the certificate's
     * policies; a null oid or a certificate without policies gives false.
     */
    public boolean checkCertOidMatch(ObjectID oid) {
        List<PolicyInformation> policyInfoList = this.getListOfPolicies();

        if (oid != null) {
            for (PolicyInformation policyInformation : policyInfoList) {
                if (oid.equals(policyInformation.getPolicyIdentifier())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isPrivateKeyPresent() {
        return this.privateKeyObject != null;
    }

    /**
     * Checks only the PKCS#11 object; its value may still fail to parse, and then getCert returns
     * null.
     */
    public boolean hasCert() {
        return this.certificateObject != null;
    }

    private void parseCert() {
        if (this.certificateObject != null) {
            byte[] certBytes = this.certificateObject.getValue().getByteArrayValue();
            if (certBytes != null) {
                try {
                    InputStream inStream = new ByteArrayInputStream(certBytes);
                    // Security.addProvider has no effect once a provider of the same name is
                    // installed, so repeated parses keep a single BouncyCastle registration.
                    Security.addProvider(new BouncyCastleProvider());
                    certificate = new X509Certificate(inStream);
                } catch (IOException | CertificateException ex) {
                    // On failure the field stays null, so the next getCert call parses again.
                    logger.error("", ex);
                }
            }
        }
    }

    public X509Certificate getCert() {
        // The first check skips the lock once the certificate exists; the second check, inside the
        // lock, lets only one thread parse. A failed parse leaves null, so later calls retry.
        if (certificate == null) {
            synchronized (this) {
                if (certificate == null) {
                    this.parseCert();
                }
            }
        }
        return certificate;
    }

    private void setCertificateObject(X509PublicKeyCertificate certificateObject) {
        this.certificateObject = certificateObject;
    }

    private void setPrivateKeyObject(PrivateKey privateKeyObject) {
        this.privateKeyObject = privateKeyObject;
    }

    private void setPublicKeyObject(PublicKey publicKeyObject) {
        this.publicKeyObject = publicKeyObject;
    }

    public boolean save(String path) {
        // The extension test ignores case: "cert.PEM" is written as Base64 between BEGIN and END
        // lines, while "cert.cer" or any other name gets the raw DER bytes.
        if (path.toLowerCase().endsWith(".pem")) {
            return save(path, true);
        } else {
            return save(path, false);
        }
    }

    private boolean save(String path, boolean asPem) {
        OutputStream fos = null;
        ByteArrayWrapper baw;
        // An entry of key objects only, or whose certificate does not parse, has nothing to save.
        if (this.getCert() == null) {
            return false;
        }
        try {
            baw = new ByteArrayWrapper(this.getCert().getEncoded());
        } catch (CertificateEncodingException ex) {
            logger.error("", ex);
            return false;
        }
        try {
            // Files.newOutputStream with no options creates the file or truncates an existing one.
            fos = Files.newOutputStream(Paths.get(path));
            if (asPem) {
                fos.write("-----BEGIN CERTIFICATE-----\n".getBytes());
                baw.storeBase64(fos);
                fos.write("\n-----END CERTIFICATE-----".getBytes());
            } else {
                baw.store(fos);
            }
            return true;
        } catch (IOException ex) {
            logger.error("", ex);
            return false;
        } finally {
            // Closing in finally releases the file after success or after a write error; a close
            // error is only logged and does not change the returned value.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    logger.error("", ex);
                }
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CertificateFull other = (CertificateFull) obj;
        // Ids are compared by content and the PKCS#11 objects by their own equals.
        if (!Arrays.equals(this.id, other.id)) {
            return false;
        }
        if (!Objects.equals(this.certificateObject, other.certificateObject)) {
            return false;
        }
        if (!Objects.equals(this.privateKeyObject, other.privateKeyObject)) {
            return false;
        }
        if (!Objects.equals(this.publicKeyObject, other.publicKeyObject)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Uses only the id, which equals already requires to match, so equal objects get equal
        // hashes.
        hash = 11 * hash + Arrays.hashCode(this.id);
        return hash;
    }

}
