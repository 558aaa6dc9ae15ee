/*
 * Checks whether a certificate is revoked by asking the OCSP responder named in its Authority
 * Information Access extension. getOCSPResponse finds the URI, resolves the issuer if none was
 * given, and posts a single-certificate request. isRevoked then checks the response status and
 * type, the responder's signature and authority, the freshness of the answer, and the reported
 * status. isRevoked must run its own getOCSPResponse call first, because that call fills the
 * issuer and reqCert fields that the later checks read. The static helpers hold no state and can
 * be tested on their own.
 */
package md.cts.cryptography.certificates;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.CertID;
import iaik.x509.ocsp.CertStatus;
import iaik.x509.ocsp.OCSPException;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ReqCert;
import iaik.x509.ocsp.Request;
import iaik.x509.ocsp.ResponderID;
import iaik.x509.ocsp.SingleResponse;
import iaik.x509.ocsp.UnknownResponseException;
import iaik.x509.ocsp.net.HttpOCSPRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OCSPChecker {
    private static final Logger logger = LoggerFactory.getLogger(OCSPChecker.class);

    /**
     * Compared as a dotted string against each entry of a responder certificate's extended key
     * usage list.
     */
    private static final String OCSP_SIGNING = "1.3.6.1.5.5.7.3.9";

    /**
     * The maximum age of a response that carries no explicit nextUpdate.
     */
    private static final long MAX_AGE_WITHOUT_NEXT_UPDATE_MS = 24L * 60 * 60 * 1000;

    private final CertificateModel certificate;
    /**
     * May be null after construction; getOCSPResponse fills it from GlobalCertificateProvider and
     * keeps it for later calls.
     */
    private CertificateModel issuer;
    /**
     * Overwritten by each getOCSPResponse call that builds a request; isRevoked uses it to pick
     * the matching SingleResponse.
     */
    private ReqCert reqCert;

    public OCSPChecker(CertificateModel certificate) {
        this.certificate = certificate;
    }

    public OCSPChecker(CertificateModel certificate, CertificateModel issuer) {
        this.certificate = certificate;
        this.issuer = issuer;
    }

    /**
     * Returns null when the extension or its OCSP entry is absent, or when the extension cannot be
     * parsed.
     */
    public String getOCSPUri() {
        String ocspUri = null;
        logger.info("Getting OCSP from the certificate ...");
        try {
            logger.info("Get Authority Info Access (AIA)");
            AuthorityInfoAccess authorityInfoAccess = (AuthorityInfoAccess) certificate.getCertificate().getExtension(AuthorityInfoAccess.oid);
            if (authorityInfoAccess != null) {
                logger.info("Get OCSP entry from AIA");
                AccessDescription ad = authorityInfoAccess.getAccessDescription(ObjectID.ocsp);
                if (ad != null) {
                    ocspUri = ad.getUriAccessLocation();
                    logger.info("OCSP entry exists with URI:{}", ocspUri);
                }
            }
        } catch (X509ExtensionInitException ex) {
            logger.error("", ex);
        }
        return ocspUri;
    }


    /**
     * Returns null rather than throwing when there is no URI, the URI is malformed, no issuer is
     * found, SHA-1 is unavailable, HTTP status is 400 or more, or an I/O or unknown-response error
     * occurs.
     */
    public OCSPResponse getOCSPResponse() throws IllegalArgumentException {
        String url = getOCSPUri();
        if (url == null) {
            return null;
        }

        URL responderUrl;
        try {
            responderUrl = new URL(url);
        } catch (MalformedURLException ex) {
            logger.error("", ex);
            return null;
        }

        try {
            if (issuer == null) {
                issuer = GlobalCertificateProvider.get().findIssuer(certificate);
            }

            if (issuer == null) {
                return null;
            }

            CertID certId;
            try {
                // Per OCSP, the CertID names the certificate by hashes of its issuer's name and
                // key plus its serial number, so the issuer must be the real signer.
                certId = new CertID(AlgorithmID.sha1, issuer.getCertificate(), certificate.getCertificate());
            } catch (NoSuchAlgorithmException ex) {
                logger.error("", ex);
                return null;
            }
            // Kept in a field so isRevoked can look up the answer to this exact request entry.
            reqCert = new ReqCert(ReqCert.certID, certId);
            Request request = new Request(reqCert);
            OCSPRequest ocspRequest = new OCSPRequest();
            ocspRequest.setRequestList(new Request[]{request});
            logger.info("Connecting to {} for OCSP", responderUrl);
            HttpOCSPRequest httpOCSPRequest = new HttpOCSPRequest(responderUrl);
            int responseCode = httpOCSPRequest.postRequest(ocspRequest);
            // Any status below 400, including redirects, is treated as success and handed to the
            // response parser.
            if (responseCode >= 400) {
                logger.warn("Error connecting to {}:\nResponse code: {}\n Response message: {}",responderUrl,responseCode, httpOCSPRequest.getResponseMessage());
                return null;
            } else {
                logger.info("Got response from {}:\nResponse code: {}\n Response message: {}",responderUrl,responseCode, httpOCSPRequest.getResponseMessage());
                return httpOCSPRequest.getOCSPResponse();
            }
        } catch (UnknownResponseException | IOException ex) {
            logger.error("", ex);
            return null;
        }
    }

    /**
     * Returns true for revoked, false for good or revoked only after checkingTime, and null for
     * any missing, invalid, unauthorized, stale or unknown answer. Only the revocation comparison
     * uses checkingTime.
     */
    public Boolean isRevoked(Date checkingTime) {

        OCSPResponse ocspResponse = getOCSPResponse();
        if (ocspResponse == null) {
            logger.info("Problem getting OCSP response from server");
            return null;
        }

        // Response status 0 means successful.
        if (ocspResponse.getResponseStatus() != 0) {
            logger.warn("Problem with the OCSP response: {}", ocspResponse.getResponseStatusName());
            return null;
        }
        if (!(ocspResponse.getResponse() instanceof BasicOCSPResponse basic)) {
            logger.warn("OCSP response is not a basic response");
            return null;
        }

        // Freshness is judged against the wall clock, not against checkingTime.
        Date now = new Date();

        // The response must be signed by an authorized responder.
        X509Certificate responder = authorizedResponder(basic, issuer.getCertificate(),
                GlobalCertificateProvider.get().getTrustedCertificates());
        if (responder == null) {
            logger.warn("OCSP response rejected: not signed by an authorized responder");
            return null;
        }

        SingleResponse singleResponse;
        try {
            // Throws when the response has no entry for the reqCert sent earlier.
            singleResponse = basic.getSingleResponse(reqCert);
        } catch (OCSPException ex) {
            logger.warn("OCSP response does not answer for the requested certificate", ex);
            return null;
        }
        if (singleResponse == null || singleResponse.getCertStatus() == null) {
            return null;
        }

        // Freshness: thisUpdate must not be in the future, and the response must still be
        // current as of now.
        String stale = freshnessProblem(singleResponse.getThisUpdate(), singleResponse.getNextUpdate(), now);
        if (stale != null) {
            logger.warn("OCSP response rejected: {}", stale);
            return null;
        }

        // Any status other than good or revoked, such as unknown, yields null.
        switch (singleResponse.getCertStatus().getCertStatus()) {
            case CertStatus.GOOD -> {
                return false;
            }
            case CertStatus.REVOKED -> {
                // An unreadable revocation time counts as revoked. A revocation effective after
                // the checking time does not count.
                Date revocationTime = null;
                try {
                    revocationTime = singleResponse.getCertStatus().getRevokedInfo().getRevocationTime();
                } catch (Exception ex) {
                    logger.error("", ex);
                }
                // Example: a certificate revoked two minutes after checkingTime yields false,
                // since it was still good at that time.
                if (revocationTime != null && revocationTime.after(checkingTime)) {
                    return false;
                }
                return true;
            }
            default -> {
                return null;
            }
        }
    }

    /**
     * Finds a certificate that matches the responder ID, verifies the response signature and
     * is entitled to have produced it, or null.
     */
    static X509Certificate authorizedResponder(BasicOCSPResponse basic, X509Certificate issuer,
                                               Collection<X509Certificate> trustedCertificates) {
        // Candidates are tried in order: embedded certificates, then the issuer, then trusted
        // certificates. The first one that matches the responder ID, verifies the signature and
        // passes isAuthorized is returned.
        List<X509Certificate> candidates = new ArrayList<>();
        if (basic.containsCertificates()) {
            candidates.addAll(Arrays.asList(basic.getCertificates()));
        }
        candidates.add(issuer);
        // Trusted certificates are candidates as well.
        candidates.addAll(trustedCertificates);

        ResponderID responderId = basic.getResponderID();
        for (X509Certificate candidate : candidates) {
            try {
                // A null responder ID matches no candidate. Exceptions from the ID match or
                // signature check only skip that candidate.
                boolean isResponder = responderId != null && responderId.isResponderIdFor(candidate);
                if (!isResponder) {
                    continue;
                }
                basic.verify(candidate.getPublicKey());
            } catch (Exception ex) {
                continue;
            }
            if (isAuthorized(candidate, issuer, trustedCertificates, basic.getProducedAt())) {
                return candidate;
            }
            logger.warn("OCSP responder {} is not authorized for {}",
                    candidate.getSubjectX500Principal(), issuer.getSubjectX500Principal());
        }
        return null;
    }

    /**
     * The issuer itself is always authorized. Any other responder needs the OCSP-signing usage and
     * must be valid when the response was produced. Beyond that, it must either be trusted or be
     * issued and signed by the issuer.
     */
    private static boolean isAuthorized(X509Certificate responder, X509Certificate issuer,
                                        Collection<X509Certificate> trustedCertificates, Date producedAt) {
        if (responder.equals(issuer)) {
            return true;
        }
        if (!hasOcspSigning(responder)) {
            return false;
        }
        try {
            // Falls back to the current time when the response carries no producedAt.
            responder.checkValidity(producedAt != null ? producedAt : new Date());
        } catch (Exception ex) {
            return false;
        }
        if (trustedCertificates.contains(responder)) {
            return true;
        }
        // The name check comes first and is cheap, so the signature is only verified for
        // certificates that name this issuer.
        return responder.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())
                && verifiesUnder(responder, issuer);
    }

    private static boolean verifiesUnder(X509Certificate certificate, X509Certificate issuer) {
        try {
            certificate.verify(issuer.getPublicKey());
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * A certificate without an extended key usage extension, or one that cannot be parsed, is
     * treated as lacking OCSP signing.
     */
    private static boolean hasOcspSigning(X509Certificate certificate) {
        try {
            List<String> usages = certificate.getExtendedKeyUsage();
            return usages != null && usages.contains(OCSP_SIGNING);
        } catch (CertificateParsingException ex) {
            return false;
        }
    }

    /**
     * Returns a reason the response must be rejected on freshness grounds, or null.
     */
    static String freshnessProblem(Date thisUpdate, Date nextUpdate, Date now) {
        // Five minutes of clock tolerance applies on both ends. Example: with now = 1,000,000,000
        // ms, a thisUpdate of 1,000,200,000 passes, but 1,000,400,000 is rejected as future.
        long skew = 5L * 60 * 1000;
        if (thisUpdate == null || thisUpdate.getTime() > now.getTime() + skew) {
            return "thisUpdate is in the future";
        }
        // Without nextUpdate, the answer expires 86,400,000 ms after thisUpdate. Example:
        // thisUpdate = now − 86,600,000 gives expiry now − 200,000, which passes; now − 86,800,000
        // gives now − 400,000, which is stale.
        long expiry = nextUpdate != null ? nextUpdate.getTime() : thisUpdate.getTime() + MAX_AGE_WITHOUT_NEXT_UPDATE_MS;
        if (expiry < now.getTime() - skew) {
            return "stale (thisUpdate " + thisUpdate + ", nextUpdate " + nextUpdate + ")";
        }
        return null;
    }
}
