package md.cts.cryptography.providers;

import iaik.asn1.structures.DistributionPoint;
import iaik.asn1.structures.PolicyInformation;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CertificatePolicies;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CRLException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import md.cts.cryptography.certificates.wrappers.CRLWrapper;
import md.cts.cryptography.crl.CrlCache;
import md.cts.cryptography.crl.DerCrl;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible to gather together all of the {@link CertificateProvider}s
 * around the system. Its main function is to get all of certificates on the system using the certificate providers.
 */
public final class GlobalCertificateProvider {
    private static final Logger logger = LoggerFactory.getLogger(GlobalCertificateProvider.class);

    private static final List<String> validPolicyOidList = List.of(
            "1.2.498.3.14.1.1","1.2.498.3.14.1.2","1.2.498.3.14.2.1","1.2.498.3.14.2.2","1.2.498.3.3.1","1.2.498.3.3.2","1.2.498.3.3.3","1.2.498.3.3.4","1.2.498.3.3.5",
            "1.2.498.3.14.4.1","1.2.498.3.14.5.1","1.2.498.3.14.4.2","1.2.498.3.14.5.2",
            "1.2.498.3.15.1.1","1.2.498.3.14.3.1","1.2.498.3.10.2","1.2.498.3.32.1.1",
            "1.2.498.3.32.3.1"
    );

    /**
     * Longest certificate-to-anchor chain considered; deeper chains are not built.
     */
    static final int MAX_PATH_LENGTH = 10;

    static final String NOT_VALID_FOR_OPERATION = "exception.certificate.not_valid_for_operation";
    static final String NOT_TRUSTED = "exception.certificate.not_trusted";
    static final String NOT_VALID = "exception.certificate.not_valid";
    static final String REVOKED = "exception.certificate.revoked";
    static final String STATUS_UNAVAILABLE = "exception.certificate.status_unavailable";

    /**
     * Tolerated clock difference when comparing a CRL's {@code thisUpdate} and {@code nextUpdate} with "now".
     */
    public static final long CLOCK_SKEW_MS = 300_000L;

    /**
     * OCSP revocation checking is not used.
     */
    static final boolean OCSP_ENABLED = false;

    private static GlobalCertificateProvider instance;

    private final Map<String, CertificateProvider> providers = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, CertificateProvider> trustedProviders = Collections.synchronizedMap(new HashMap<>());

    private GlobalCertificateProvider() {
    }

    public static synchronized GlobalCertificateProvider get() {
        if (instance == null) instance = new GlobalCertificateProvider();
        return instance;
    }

    /**
     * A null item never matches.
     */
    private static boolean contains(List<String> list, String item) {
        for (String listItem : list) {
            if (item != null && item.equals(listItem)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Operation 3 needs no certificate policy; operations 1 and 2 need one of the accepted policy OIDs.
     */
    static boolean hasPolicyForOperation(final X509Certificate x509Certificate, final int operation) {
        // Operation 3 skips the policy check entirely. Any operation other than 1, 2 or 3 is
        // refused.
        if (operation == 3) {
            return true;
        }
        if (operation == 1 || operation == 2)
            try {
                if (x509Certificate.getExtension(CertificatePolicies.oid) instanceof CertificatePolicies certificatePolicies) {
                    for (PolicyInformation policyInfo : certificatePolicies.getPolicyInformation()) {
                        // Policy identifiers are matched as exact dotted strings against
                        // validPolicyOidList.
                        if (validPolicyOidList.contains(policyInfo.getPolicyIdentifier().getID())) {
                            return true;
                        }
                    }
                    return false;
                } else {
                    return false;
                }
            } catch (X509ExtensionInitException e) {
                logger.warn("Unreadable certificate policies", e);
                return false;
            }

        return false;
    }

    /**
     * Whether the certificate's key usage allows the requested operation.
     *
     * <p>An absent key-usage extension imposes no restriction (RFC 5280 §4.2.1.3).
     */
    static boolean keyUsageAllows(final java.security.cert.X509Certificate certificate, final int operation) {
        final boolean[] usage = certificate.getKeyUsage();
        if (usage == null) {
            return true;
        }

        final boolean allowed;
        switch (operation) {
            case 1:
            case 3:
                // Operations 1 and 3 need a signing bit; operation 2 needs an encipherment or
                // key-agreement bit.
                allowed = bit(usage, 0) || bit(usage, 1); // digitalSignature, nonRepudiation
                break;
            case 2:
                allowed = bit(usage, 2) || bit(usage, 3) || bit(usage, 4); // keyEncipherment, dataEncipherment, keyAgreement
                break;
            default:
                allowed = false; // unknown operation
        }
        return allowed;
    }

    private static boolean bit(final boolean[] usage, final int position) {
        // A key-usage array shorter than the position reads as false rather than throwing.
        return usage.length > position && usage[position];
    }

    public void refreshProviderCertificates() {
        // A failure in one provider is logged, and the remaining providers are still refreshed.
        for (String providerId : providers.keySet()) {
            try {
                providers.get(providerId).refreshCertificates();
            } catch (OperationFailedException ex) {
                logger.warn("The certificates from certificate provider with name {} could not be refreshed", providerId);
                logger.error("", ex);
            }
        }
    }

    public Collection<CertificateModel> getCertificateModels(boolean onlyWithPrivateKeys, String providerId) {
        logger.info("getCertificateModels(providerId:{})", providerId);

        CertificateProvider certificateProvider = providers.get(providerId);
        if (certificateProvider == null) {
            logger.info("provider == null");
            // An unknown provider id gives an empty set rather than null.
            return new HashSet<>();
        }

        return certificateProvider.getCertificates(onlyWithPrivateKeys);
    }

    public CertificateModel getCertificate(String providerId, String certificateId) {
        CertificateProvider certificateProvider = providers.get(providerId);
        // Only non-trusted providers are searched. Null is returned when the provider is unknown
        // or no certificate has the id.
        if (certificateProvider == null) {
            return null;
        }
        for (CertificateModel model : certificateProvider.getCertificates(false)) {
            if (certificateId.equals(model.getCertificateId())) {
                return model;
            }
        }
        return null;
    }

    private boolean isCertificateValidForOID(CertificateModel model) {
        String oid = model.getPolicyOid();
        logger.info("check for valid policyId={}", oid);


        return contains(validPolicyOidList, oid);
    }

    /**
     * Gets wrapper instance of revocation information with verified signature.
     *
     * @param model     certificate model for which the CRL is checked
     * @param issuerCert issuer certificate
     * @return Wrapper instance of revocation information with verified signature.
     */
    public CRLWrapper getVerifiedCRL(CertificateModel model, X509Certificate issuerCert) {
        // A null verification time means crlProblem rejects every CRL past its nextUpdate.
        return getVerifiedCRL(model, issuerCert, null);
    }

    /**
     * Loads the first acceptable CRL from the certificate's distribution points. A CRL past its {@code nextUpdate} is
     * accepted only when it was issued after {@code verificationTime}.
     */
    CRLWrapper getVerifiedCRL(CertificateModel model, X509Certificate issuerCert, Date verificationTime) {
        CRLDistributionPoints crlDistributionPoints;
        try {
            crlDistributionPoints = (CRLDistributionPoints)model.getCertificate().getExtension(CRLDistributionPoints.oid);
        } catch (X509ExtensionInitException e) {
            // An unreadable distribution-points extension yields no CRL. The caller then falls
            // back to embedded CRLs or reports status 3.
            return null;
        }

        if (crlDistributionPoints != null && issuerCert != null) {
            Enumeration crlDPEnum = crlDistributionPoints.getDistributionPoints();
            while (crlDPEnum.hasMoreElements()) {
                DistributionPoint crlDP = (DistributionPoint)crlDPEnum.nextElement();
                //taking uri parts from distribution point
                String[] uriDPNameImpl = crlDP.containsUriDpName() ? crlDP.getDistributionPointNameURIs() : null;
                if (uriDPNameImpl == null || uriDPNameImpl.length == 0) {
                    continue;
                }

                for (String crlUri : uriDPNameImpl) {
                    try {
                        // URIs the cache supports are loaded through it; any other URI is fetched
                        // through the distribution point.
                        DerCrl crl = CrlCache.supports(crlUri) ? CrlCache.get().load(crlUri) : DerCrl.parse(crlDP.loadCrl().getEncoded());
                        String problem = crlProblem(crl, issuerCert, new Date(), verificationTime);
                        if (problem == null) {
                            // This check only affects logging. Acceptance was already decided by
                            // crlProblem.
                            if (isPastNextUpdate(crl, new Date())) {
                                logger.info("Using the CRL from {} issued {} for the status at {} (nextUpdate {} has passed)",
                                        crlUri, crl.getThisUpdate(), verificationTime, crl.getNextUpdate());
                            }
                            return new CRLWrapper(crl, crlUri);
                        }
                        logger.warn("CRL from {} rejected: {}", crlUri, problem);
                    } catch (IOException | CRLException | RuntimeException e) {
                        //a dead or broken endpoint is not fatal as such: the next URI is tried
                        logger.warn("Cannot get CRL from {}", crlUri, e);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Picks an acceptable CRL out of those embedded in the document. With {@code recentFirst} set, a CRL past its
     * {@code nextUpdate} is accepted as well.
     */
    private static CRLWrapper embeddedCrl(X509Certificate issuerCert, Date verificationTime, List<DerCrl> embedded, boolean recentFirst) {
        Date now = new Date();
        for (DerCrl crl : embedded) {
            if (!crl.getIssuerX500Principal().equals(issuerCert.getSubjectX500Principal())) {
                continue;
            }
            //Only a CRL issued after the verification time can tell whether the certificate was revoked by then.
            if (!crl.getThisUpdate().after(verificationTime)) {
                continue;
            }

            // Every CRL reaching this point was issued after verificationTime. Passing
            // verificationTime therefore admits it even past its nextUpdate; passing null rejects
            // stale ones.
            String problem = crlProblem(crl, issuerCert, now, recentFirst ? verificationTime : null);
            if (problem == null) {
                logger.info("Using the embedded {}", crl);
                return new CRLWrapper(crl, null);
            }
            logger.warn("Embedded CRL rejected: {}", problem);
        }
        return null;
    }

    static String crlProblem(final DerCrl crl, final java.security.cert.X509Certificate issuerCert, final Date now) {
        return crlProblem(crl, issuerCert, now, null);
    }

    /**
     * Null when the CRL may be believed, otherwise the reason it is rejected.
     *
     * <p>A CRL past its {@code nextUpdate} is accepted only when {@code recentFirst} is given and the CRL was issued
     * after it.
     */
    static String crlProblem(final DerCrl crl, final java.security.cert.X509Certificate issuerCert, final Date now, Date recentFirst) {
        if (!crl.getIssuerX500Principal().equals(issuerCert.getSubjectX500Principal())) {
            return "issued by " + crl.getIssuerX500Principal().getName() + ", not by the certificate issuer";
        }

        final boolean[] issuerUsage = issuerCert.getKeyUsage();
        // Bit 6 is cRLSign. An issuer without a key-usage extension is not restricted.
        if (issuerUsage != null && !bit(issuerUsage, 6)) { //cRLSign
            return "the issuer may not sign CRLs";
        }

        try {
            // The signature is checked before any of the CRL's own dates or entries are used.
            crl.verify(issuerCert.getPublicKey());
        } catch (final GeneralSecurityException | RuntimeException e) {
            return "signature does not verify with the issuer key";
        }

        // thisUpdate may lie up to CLOCK_SKEW_MS (300,000 ms, five minutes) ahead of now. For
        // example, with now at 12:00:00, a thisUpdate of 12:04:59 passes and 12:05:01 does not.
        if (crl.getThisUpdate() == null || crl.getThisUpdate().getTime() > now.getTime() + CLOCK_SKEW_MS) {
            return "thisUpdate is in the future";
        }
        if (crl.getNextUpdate() == null) {
            return "no nextUpdate";
        }
        if (isPastNextUpdate(crl, now)) {
            //A stale CRL still answers for a historic time if it was issued after that time.
            if (recentFirst == null || !crl.getThisUpdate().after(recentFirst)) {
                return "stale (nextUpdate " + crl.getNextUpdate() + ")";
            }
        }

        final Set<String> critical = crl.getCriticalExtensionOIDs();
        // A null set means the CRL has no critical extensions.
        if (critical != null && !HARMLESS_CRITICAL_CRL_EXTENSIONS.containsAll(critical)) {
            //A critical extension this code does not process means this code does not know what this CRL claims.
            final var unknown = new TreeSet<>(critical);
            unknown.removeAll(HARMLESS_CRITICAL_CRL_EXTENSIONS);
            return "unsupported critical extensions " + unknown;
        }

        //A CRL whose entries cannot be read cannot be believed.
        if (crl.getEntryProblem() != null) {
            return crl.getEntryProblem();
        }

        return null;
    }

    private static boolean isPastNextUpdate(DerCrl crl, Date now) {
        // A CRL counts as past its nextUpdate only when nextUpdate is more than the skew before
        // now. For example, a nextUpdate of 12:00 is still current at 12:04 and past at 12:06.
        return crl.getNextUpdate().getTime() < now.getTime() - CLOCK_SKEW_MS;
    }

    /**
     * Critical CRL extensions that are tolerated although nothing here processes them.
     *
     * <ul>
     *   <li>{@code 2.5.29.20} cRLNumber
     *   <li>{@code 2.5.29.35} authorityKeyIdentifier
     *   <li>{@code 2.5.29.18} issuerAltName
     * </ul>
     */
    static final Set<String> HARMLESS_CRITICAL_CRL_EXTENSIONS = Set.of("2.5.29.20", "2.5.29.35", "2.5.29.18");

    public List<X509Certificate> getTrustedCertificates() {
        List<X509Certificate> resultList = new ArrayList<>();
        // Iterating a synchronized map's view requires holding the map's lock, per the
        // Collections.synchronizedMap contract.
        synchronized (trustedProviders){
            for (CertificateProvider trustedProvider : trustedProviders.values()) {
                Collection<CertificateModel> certificateModels = trustedProvider.getCertificates(false);
                for (CertificateModel certificateModel : certificateModels) {
                    resultList.add(certificateModel.getCertificate());
                }
            }
        }
        return resultList;
    }

    /**
     * No embedded CRLs are available on this path, so only fetched CRLs can decide revocation.
     */
    private int verifyCertificate(CertificateModel certificateModel, Date verificationDate) {
        return verifyCertificate(certificateModel, findIssuer(certificateModel), verificationDate, List.of());
    }

    /**
     * @return 1 when the certificate is not valid at the time, 2 when it is revoked, 0 when it is not revoked and 3
     * when its revocation status is unknown.
     */
    private int verifyCertificate(CertificateModel certificateModel, CertificateModel issuer_cert, Date verificationTime, List<DerCrl> embedded) {
        int resultStatus = 3;
        try {
            certificateModel.getCertificate().checkValidity(verificationTime);
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            resultStatus = 1;
            certificateModel.setVerified(resultStatus);
            return resultStatus;
        }

        // With no issuer there is no CRL to check, so status 3 is returned and nothing is recorded
        // on the model.
        if (issuer_cert == null) return resultStatus;

        //The CRL the signer shipped is tried before anyone goes to fetch one.
        CRLWrapper crl = embeddedCrl(issuer_cert.getCertificate(), verificationTime, embedded, false);
        if (crl == null) crl = getVerifiedCRL(certificateModel, issuer_cert.getCertificate(), verificationTime);
        //Last resort: an embedded CRL even past its nextUpdate.
        if (crl == null) crl = embeddedCrl(issuer_cert.getCertificate(), verificationTime, embedded, true);

        if (crl != null) {
            Date revocationDate = crl.getCrl().revocationDate(certificateModel.getCertificate().getSerialNumber());
            // The comparison is strict. A revocation dated exactly at, or after, the verification
            // time gives status 0 (not revoked at that time).
            resultStatus = (revocationDate != null && revocationDate.before(verificationTime)) ? 2 : 0;
            certificateModel.setVerified(resultStatus);
            return resultStatus;
        }

        return resultStatus;
    }

    /**
     * Checks the certificate for the given operation at the current time.
     */
    public void validateCertificate(CertificateModel certificateModel, int operationFlags) throws OperationFailedException {
        validateCertificate(certificateModel, new Date(), operationFlags);
    }

    /**
     * Checks the certificate for the given operation at the specified time.
     */
    public void validateCertificate(CertificateModel certificateModel, Date verificationTime, int operationFlags) throws OperationFailedException {
        validateCertificate(certificateModel, verificationTime, operationFlags, List.of());
    }

    /**
     * @param embeddedCrls DER-encoded CRLs embedded in the document under verification, or empty. They are tried
     *   before anything is fetched from the network.
     */
    public void validateCertificate(CertificateModel certificateModel, Date verificationTime, int operationFlags, List<byte[]> embeddedCrls) throws OperationFailedException {
        logger.info("validate for operation {}", operationFlags);
        final List<DerCrl> embedded = new ArrayList<>();
        // An embedded CRL that cannot be parsed is dropped. The others are still used.
        for (byte[] der : embeddedCrls) {
            try {
                embedded.add(DerCrl.parse(der));
            } catch (CRLException e) {
                //an unreadable embedded CRL is skipped
                logger.warn("Ignoring an embedded CRL: {}", e.getMessage());
            }
        }

        final X509Certificate certificate = certificateModel.getCertificate();

        //Purpose first, because it is a constraint on the key, and a signature from a key whose certificate forbids it is
        //not helped by a chain that reaches a CA.
        if (!hasPolicyForOperation(certificate, operationFlags)) {
            throw new OperationFailedException(NOT_VALID_FOR_OPERATION, new Exception("Certificate policy does not allow operation " + operationFlags));
        }
        if (!keyUsageAllows(certificate, operationFlags)) {
            throw new OperationFailedException(NOT_VALID_FOR_OPERATION, new Exception("Key usage does not allow operation " + operationFlags));
        }

        //The path to a trusted CA is validated as a whole before revocation is checked.
        final List<CertificateModel> path = buildTrustedPath(certificateModel);
        if (path == null) {
            // Status 4 marks "no trusted path". It is set only here, not by verifyCertificate.
            certificateModel.setVerified(4);
            throw new OperationFailedException(NOT_TRUSTED, new Exception("No path to a trusted CA"));
        }

        // The anchor is the last entry and the chain is everything below it, in target-first
        // order. The JDK certificate path validator expects that order.
        final CertificateModel anchor = path.get(path.size() - 1);
        final List<CertificateModel> chain = path.subList(0, path.size() - 1);
        validatePath(chain.stream().map(CertificateModel::getCertificate).toList(), anchor.getCertificate(), verificationTime);

        //Only revocation of each certificate below the anchor remains to be checked.
        for (int i = 0; i < chain.size(); i++) {
            final CertificateModel item = chain.get(i);
            // path.get(i + 1) is the issuer of chain entry i. For the last chain entry it is the
            // anchor, whose own revocation is never checked.
            final int status = verifyCertificate(item, path.get(i + 1), verificationTime, embedded);

            final String subject = item.getCertificate().getSubjectX500Principal().getName();
            // Only status 0 lets the loop continue. Statuses 1, 2 and 3 each end validation with a
            // different message key.
            if (status == 1) {
                throw new OperationFailedException(NOT_VALID, new Exception("Certificate is not valid at the verification time: " + subject));
            }
            if (status == 2) {
                throw new OperationFailedException(REVOKED, new Exception("Certificate is revoked: " + subject));
            }
            if (status == 3) {
                throw new OperationFailedException(STATUS_UNAVAILABLE, new Exception("Revocation status unavailable: " + subject));
            }
        }
    }

    /**
     * Whether the certificate chains up to a certificate in the trust store through issuers that may issue
     * certificates. Neither validity nor revocation is checked here.
     */
    public boolean chainsToTrustAnchor(CertificateModel certificateModel) {
        return buildTrustedPath(certificateModel) != null;
    }

    /**
     * Builds the path from {@code certificateModel} up to a certificate in the trust store, or {@code null} when there is none.
     *
     * <p>The walk continues past the first trust anchor it meets; the path ends at the last one found.
     */
    public List<CertificateModel> buildTrustedPath(CertificateModel certificateModel) {
        final List<CertificateModel> path = new ArrayList<>();
        final Set<java.security.cert.X509Certificate> seen = new HashSet<>();

        path.add(certificateModel);
        seen.add(certificateModel.getCertificate());

        int anchorIndex = -1;
        CertificateModel current = certificateModel;
        // Loop bound: the certificate plus at most MAX_PATH_LENGTH issuers is walked, so the path
        // holds up to 11 entries with the limit at 10.
        while (path.size() <= MAX_PATH_LENGTH) {
            final CertificateModel issuer = findIssuer(current);
            // A repeated certificate stops the walk. For a self-signed root, findIssuer returns
            // the root itself, so this is where the path normally ends at the top.
            if (issuer == null || !seen.add(issuer.getCertificate())) {
                break; // no issuer, or a loop, which would not terminate
            }
            path.add(issuer);
            // Index 0, the certificate being checked, is never tested as an anchor. A trusted path
            // therefore always holds at least the certificate and one issuer, so the chain built
            // from it below is never empty.
            if (isTrustAnchor(issuer.getCertificate())) {
                anchorIndex = path.size() - 1;
            }
            current = issuer;
        }

        if (anchorIndex < 0) {
            return null;
        }
        // Issuers found above the last anchor are dropped. The sublist is copied so the result
        // does not share the working list.
        return new ArrayList<>(path.subList(0, anchorIndex + 1));
    }

    private boolean isTrustAnchor(final X509Certificate candidate) {
        // A certificate in the trust store that is not a CA grants nothing: it signs nothing, so there is nothing it can endorse.
        if (!canIssueCertificates(candidate)) {
            return false;
        }
        //Identity with a certificate in the trust store, not mere validity.
        synchronized (trustedProviders) {
            for (CertificateProvider provider : trustedProviders.values()) {
                for (CertificateModel trusted : provider.getCertificates(false)) {
                    if (candidate.equals(trusted.getCertificate())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Validates the chain against the anchor with the JDK's PKIX implementation.
     *
     * <p>Revocation is disabled here; it is checked separately in {@link #verifyCertificate}.
     */
    static void validatePath(final List<? extends java.security.cert.X509Certificate> chain, final java.security.cert.X509Certificate anchor, final Date verificationTime) throws OperationFailedException {
        try {
            // The anchor's validity is checked here because the JDK PKIX validator does not check
            // a trust anchor's validity dates.
            anchor.checkValidity(verificationTime);
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            throw new OperationFailedException(NOT_VALID, new Exception("Trusted CA is not valid at the verification time: " + anchor.getSubjectX500Principal().getName(), e));
        }

        try {
            //The certificates are re-parsed with the SUN provider so that the JDK validator can process them.
            final CertificateFactory derParser = CertificateFactory.getInstance("X.509", "SUN");
            final List<java.security.cert.X509Certificate> start = new ArrayList<>();
            for (final java.security.cert.X509Certificate certificate : chain) {
                start.add((java.security.cert.X509Certificate) derParser.generateCertificate(new ByteArrayInputStream(certificate.getEncoded())));
            }

            final java.security.cert.X509Certificate trusted = (java.security.cert.X509Certificate) derParser.generateCertificate(new ByteArrayInputStream(anchor.getEncoded()));

            // No name constraints are attached to the anchor.
            final PKIXParameters parameters = new PKIXParameters(Set.of(new TrustAnchor(trusted, null)));
            parameters.setRevocationEnabled(false);
            parameters.setDate(verificationTime);
            // Certificates whose policies carry qualifiers would otherwise be rejected by the
            // validator.
            parameters.setPolicyQualifiersRejected(false); //policies are checked above, not here

            CertPathValidator.getInstance("PKIX", "SUN").validate(derParser.generateCertPath(start), parameters);
        } catch (final CertPathValidatorException e) {
            final Object reason = e.getReason();
            // Only expiry and not-yet-valid map to NOT_VALID; every other path failure is reported
            // as NOT_TRUSTED.
            final String messageKey = (reason == CertPathValidatorException.BasicReason.EXPIRED
                                 || reason == CertPathValidatorException.BasicReason.NOT_YET_VALID
                                    ) ? NOT_VALID : NOT_TRUSTED;
            logger.warn("Certificate path rejected ({}, index {}): {}", reason, e.getIndex(), e.getMessage());
            throw new OperationFailedException(messageKey, e);
        } catch (final GeneralSecurityException e) {
            //The implementation is missing or broken.
            throw new OperationFailedException(NOT_TRUSTED, e);
        }
    }



    /**
     * Use {@link #buildTrustedPath}, when you need trust, not mere similarity.
     */
    public List<CertificateModel> getCertificateChain(CertificateModel certificateModel) {
        List<CertificateModel> chain = new LinkedList<>();
        // certificates already in the chain
        final Set<java.security.cert.X509Certificate> found = new HashSet<>();

        chain.add(certificateModel);
        found.add(certificateModel.getCertificate());

        CertificateModel issuer = findIssuer(certificateModel);
        // Short-circuit order: the issuer is added to the found set only after the null and length
        // checks pass. A repeated certificate ends the chain.
        while (issuer != null && chain.size() <= MAX_PATH_LENGTH && found.add(issuer.getCertificate())) {
            try {
                // Validity is checked against the current time. An expired or not-yet-valid issuer
                // is marked 1 but still kept in the chain.
                issuer.getCertificate().checkValidity();
            } catch (final CertificateExpiredException | CertificateNotYetValidException e) {
                issuer.setVerified(1);
            }
            chain.add(issuer);

            // A certificate that issued itself is a root, so the chain stops there.
            if (checkIfIssuer(issuer.getCertificate(), issuer.getCertificate())) break;
            
            issuer = findIssuer(issuer);
        }
        return chain;
    }

    public synchronized void registerProvider(CertificateProvider certificateProvider, boolean trusted) {
        if (certificateProvider == null) {
            logger.error("registerProvider(null)");
            return;
        }
        String providerId = certificateProvider.getId();
        logger.info("registerProvider(providerId:{} trusted:{})", providerId, trusted);
        try {
            // A provider whose refresh fails is still registered.
            certificateProvider.refreshCertificates();
        } catch (OperationFailedException e) {
            logger.error("", e);
        }

        // A provider goes into exactly one map. removeProvider clears the id from both.
        if (trusted) {
            trustedProviders.put(providerId, certificateProvider);
        } else {
            providers.put(providerId, certificateProvider);
        }
    }

    public synchronized void removeProvider(String providerId) {
        providers.remove(providerId);
        trustedProviders.remove(providerId);
        logger.info("removeProvider(providerId:{})  {} {}", providerId, providers.size(), trustedProviders.size());
    }

    public CertificateModel findIssuer(CertificateModel certificateModel) {
        X509Certificate searchingCertificate = certificateModel.getCertificate();

        // Trusted providers are searched first, so an issuer in the trust store wins over a
        // matching certificate in any other provider.
        synchronized (trustedProviders) {
            for (CertificateProvider trustedProvider : trustedProviders.values()) {
                for (CertificateModel trustedCertificateModel : trustedProvider.getCertificates(false)) {
                    if (checkIfIssuer(searchingCertificate, trustedCertificateModel.getCertificate())) {
                        // Side effect: the trusted model is marked trusted. getCertificatesForProvider
                        // relies on this flag when it scans a chain.
                        trustedCertificateModel.setTrusted(true);
                        return trustedCertificateModel;
                    }
                }
            }
        }

        // A copy of the values, taken under the map's lock: the token providers reach
        // CardReaderManager, so no lock is held while they run.
        for (CertificateProvider provider : new ArrayList<>(providers.values())) {
            for (CertificateModel untrustedCertificateModel : provider.getCertificates(false)) {
                if (checkIfIssuer(searchingCertificate, untrustedCertificateModel.getCertificate())) {
                    return untrustedCertificateModel;
                }
            }
        }

        return null;
    }

    private boolean checkIfIssuer(X509Certificate cert, X509Certificate father) {
        // Names and issuing capability are checked before the signature.
        if (!cert.getIssuerDN().equals(father.getSubjectDN()) || !canIssueCertificates(father)) {
            return false;
        }
        try{
            cert.verify(father.getPublicKey());
            return true;
        } catch(Exception ex){
            logger.error("", ex);
            return false;
        }
    }

    /**
     * Whether the candidate may issue certificates: it must be a CA (RFC 5280 §4.2.1.9) and, when it has a key-usage
     * extension, carry {@code keyCertSign} (RFC 5280 §4.2.1.3).
     */
    private static boolean canIssueCertificates(final X509Certificate candidate) {
        // getBasicConstraints returns -1 when the certificate is not a CA.
        if (candidate.getBasicConstraints() < 0) {
            logger.warn("Issuer candidate is not a CA: {}", candidate.getSubjectDN());
            return false;
        }
        final boolean[] usage = candidate.getKeyUsage();
        // Bit 5 is keyCertSign. A key-usage array too short to hold that bit counts as lacking it.
        if (usage != null && (usage.length <= 5 || !usage[5])) {
            logger.warn("Issuer candidate lacks keyCertSign: {}", candidate.getSubjectDN());
            return false;
        }
        return true;
    }

    public List<CertificateModel> getCertificates(boolean withKeys) {
        List<CertificateModel> certificateModels = new ArrayList<>();
        logger.info("providers.size() = {}", providers.size() );
        // A copy of the ids, taken under the map's lock, as in findIssuer.
        for (String providerId : new ArrayList<>(providers.keySet())) {
            logger.info("providerId = {}", providerId);
            certificateModels.addAll(getCertificatesForProvider(providerId, withKeys));
        }
        logger.info("certificates.size() = {}", certificateModels.size());
        return certificateModels;
    }

    public List<CertificateModel> getCertificatesForProvider(String providerId, boolean withKeys) {
        List<CertificateModel> resultCerts = new ArrayList<>();
        Collection<CertificateModel> certs = getCertificateModels(withKeys, providerId);
        logger.info("CertificateModel.size={}", certs.size());
        for (CertificateModel cm : certs) {
            logger.info("cm {} {}", cm.getProviderId(), cm.getCertificateId());
            boolean isPassed = false;
            boolean certificatesAreValid = false; // true would bypass the policy and trust filters
            if (isCertificateValidForOID(cm) || certificatesAreValid) {
                logger.info("isCertificateValidForOID=true");
                if (cm.isTrusted() || certificatesAreValid) {
                    logger.info("cm.isTrusted()=true");
                    isPassed = true;
                } else {
                    logger.info("cm.isTrusted()=false");

                    List<CertificateModel> chain = getCertificateChain(cm);
                    logger.info("getCertificateChain.size={}", chain.size());

                    for (CertificateModel chainModel : chain) {
                        if (chainModel.isTrusted()) {
                            logger.info("model.isTrusted()=true {}", chainModel.getCertificateId());
                            // The returned status is ignored here. verifyCertificate records it on
                            // the model, and the certificate is still listed.
                            verifyCertificate(cm, new Date());
                            cm.setTrusted(true);
                            isPassed = true;
                        } else {
                            logger.info("model.isTrusted()=false {}", chainModel.getCertificateId());
                        }
                    }
                }
            } else {
                logger.info("isCertificateValidForOID=false");
            }
            if (isPassed) {
                resultCerts.add(cm);
            }
        }
        return resultCerts;
    }

}
