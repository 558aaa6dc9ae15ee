/*
 * Holds one IAIK certificate together with where it came from (id, label, provider), whether a
 * private key goes with it, and the later trust and revocation results. The id and the policy OID
 * are worked out on request from the certificate. Equality uses only the certificate and the
 * provider id, so the same certificate seen through two providers gives two distinct models.
 * Certificates of any other java.security implementation are turned into the IAIK type once, at
 * construction.
 */
package md.cts.moldsign.transferobjects.models;

import iaik.x509.X509Certificate;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HexFormat;
import java.util.Objects;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A certificate as providers list it and workers use it, with where it comes from and what the
 * checks found.
 */
public final class CertificateModel {

    private static final Logger logger = LoggerFactory.getLogger(CertificateModel.class);

    /**
     * Set by token providers (hex of the object id); otherwise derived from the certificate.
     */
    private String certificateId;
    /**
     * Only set and read here; never used in equals or in working out the id.
     */
    private String label;
    private String providerId;
    private X509Certificate certificate;
    /**
     * Stored as given by whoever builds the model; nothing here checks it against a key store or
     * token.
     */
    private boolean privateKeyPresent;
    /**
     * False until set; like verified, it is left out of equals and hashCode.
     */
    private boolean trusted;
    /**
     * Last check result: 0 not revoked, 1 not valid at the time, 2 revoked, 3 status unknown, 4 no
     * trusted path. -1 until checked.
     */
    private int verified = -1;

    public CertificateModel() {
    }

    /**
     * A certificate of another implementation is re-read from its encoding; one that cannot be is
     * refused with IllegalArgumentException. Null gives a model without certificate.
     */
    public CertificateModel(java.security.cert.X509Certificate certificate) {
        this.certificate = toModelCertificate(certificate);
    }

    /**
     * Leaves trusted false and verified at -1; those are filled in later by whoever runs the
     * checks.
     */
    public CertificateModel(String certificateId, String label, String providerId,
            X509Certificate certificate, boolean privateKeyPresent) {
        this.certificateId = certificateId;
        this.label = label;
        this.providerId = providerId;
        this.certificate = certificate;
        this.privateKeyPresent = privateKeyPresent;
    }

    /**
     * Null and IAIK certificates are cast straight through. Any other implementation is parsed
     * again from its DER encoding, so the model always holds the IAIK type or null.
     */
    private static X509Certificate toModelCertificate(java.security.cert.X509Certificate certificate) {
        if (certificate == null || certificate instanceof X509Certificate) {
            return (X509Certificate) certificate;
        }
        try {
            return new X509Certificate(certificate.getEncoded());
        } catch (CertificateException ex) {
            throw new IllegalArgumentException("Unreadable certificate", ex);
        }
    }

    /**
     * The id given at construction, else the lower-case hex SHA-1 fingerprint of the certificate,
     * else null.
     */
    public String getCertificateId() {
        // An explicit id always wins, even when a certificate is present. The fingerprint is not
        // cached and is hashed again on every call.
        if (certificateId != null || certificate == null) {
            return certificateId;
        }
        try {
            // SHA-1 gives 20 bytes, so the id is 40 lower-case hex characters taken from the full
            // DER encoding.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded()));
        } catch (NoSuchAlgorithmException | CertificateException ex) {
            // Failures go to the log with an empty message, and the caller gets null as if there
            // were no certificate.
            logger.error("", ex);
            return null;
        }
    }

    /**
     * The first policy identifier of the certificate policies extension, as a dotted string. Null
     * when there is no certificate, no such extension or it cannot be read.
     */
    public String getPolicyOid() {
        if (certificate == null) {
            return null;
        }
        // The value comes back still wrapped in its DER OCTET STRING, which is unwrapped before
        // the policies are parsed.
        byte[] extension = certificate.getExtensionValue(Extension.certificatePolicies.getId());
        if (extension == null) {
            return null;
        }
        try {
            PolicyInformation[] policies = CertificatePolicies
                    .getInstance(ASN1OctetString.getInstance(extension).getOctets()).getPolicyInformation();
            // Only the first policy counts. A certificate that lists several gives the OID of the
            // one that appears first.
            return policies.length == 0 ? null : policies[0].getPolicyIdentifier().getId();
        } catch (IllegalArgumentException ex) {
            logger.warn("Unreadable certificate policies", ex);
            return null;
        }
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * Does not touch certificateId. When no id was given, getCertificateId will follow the new
     * certificate from then on.
     */
    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public boolean isPrivateKeyPresent() {
        return privateKeyPresent;
    }

    public void setPrivateKeyPresent(boolean privateKeyPresent) {
        this.privateKeyPresent = privateKeyPresent;
    }

    public boolean isTrusted() {
        return trusted;
    }

    public void setTrusted(boolean trusted) {
        this.trusted = trusted;
    }

    public int getVerified() {
        return verified;
    }

    public void setVerified(int verified) {
        this.verified = verified;
    }

    /**
     * The same certificate from the same provider. The check results are left out, since they
     * change while a model sits in a set.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final CertificateModel other = (CertificateModel) obj;
        // Label, certificateId and privateKeyPresent are also left out, so two models that differ
        // only in these fields are equal.
        return Objects.equals(certificate, other.certificate) && Objects.equals(providerId, other.providerId);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals. Changing the certificate or the provider id of a
        // model held in a hash set or map strands it under its old hash.
        return Objects.hash(certificate, providerId);
    }
}
