/*
 * Exercises OCSPChecker against the OCSP responder of a TrustedPki server on the loopback address.
 * It covers status as of a given time and the cases where status cannot be decided, which come
 * back null. It also covers which responder signatures are accepted and how fresh a response must
 * be. The server's ocspSigner and ocspAge change how the responder answers. The server is shared
 * by the whole class, so mendResponder resets both after every test.
 */
package md.cts.cryptography.certificates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import iaik.x509.X509Certificate;
import iaik.x509.ocsp.BasicOCSPResponse;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.testsupport.TrustedPki;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.pki.PkiServer;
import stubs.pki.TestPki;

/**
 * Revocation status of test PKI certificates from its OCSP responder on 127.0.0.1.
 */
class OCSPCheckerTest {

    private static final long MINUTE = 60_000L;
    private static final long DAY = 24 * 60 * MINUTE;

    @TempDir
    static Path dir;
    private static PkiServer server;
    private static TestPki pki;

    @BeforeAll
    static void startPki() throws Exception {
        server = TrustedPki.serve(dir.resolve("pki"));
        pki = server.pki();
    }

    @AfterAll
    static void stopPki() {
        TrustedPki.stop(server);
    }

    @AfterEach
    void mendResponder() {
        server.ocspSigner = null;
        server.ocspAge = 0;
    }

    private static CertificateModel model(java.security.cert.X509Certificate cert) {
        return new CertificateModel(cert);
    }

    /**
     * Tri-state result: true for revoked, false for good, null when undetermined.
     */
    private static Boolean isRevoked(java.security.cert.X509Certificate cert, Date checkingTime) {
        return new OCSPChecker(model(cert)).isRevoked(checkingTime);
    }

    private static Date at(Date date, long offset) {
        return new Date(date.getTime() + offset);
    }

    @Test
    void goodOrRevokedAsOfTheCheckingTime() throws Exception {
        Date now = new Date();
        assertEquals(false, isRevoked(pki.signer.cert(), now));

        TestPki.Issued revoked = pki.issue("CN=Revoked, C=MD", at(now, DAY));
        // Revoked an hour ago. A check at now sees it revoked, while a check one minute before
        // revocation sees it good.
        Date revokedAt = at(now, -60 * MINUTE);
        pki.revoke(revoked.cert(), revokedAt);
        assertEquals(true, isRevoked(revoked.cert(), now));
        assertEquals(false, isRevoked(revoked.cert(), at(revokedAt, -MINUTE)));
    }

    @Test
    void undeterminedStatusIsNull() throws Exception {
        Date now = new Date();
        // No Authority Info Access: a self-signed CA certificate.
        assertNull(isRevoked(pki.newCa("stranger", "CN=Stranger CA, C=MD", null).cert, now));

        // The responder of another PKI, no longer running; its issuer is given, as nothing here trusts it.
        PkiServer gone = PkiServer.start(dir.resolve("gone"));
        gone.stop();
        // The second argument supplies the issuer explicitly. gone was stopped, so its responder
        // cannot be reached and status stays undetermined.
        assertNull(new OCSPChecker(model(gone.pki().signer.cert()), model(gone.pki().issuing.cert)).isRevoked(now));

        // Signed by a certificate of the right CA that lacks the OCSP signing usage.
        server.ocspSigner = pki.signer;
        assertNull(isRevoked(pki.signer.cert(), now));
        server.ocspSigner = null;

        // thisUpdate two days back, nextUpdate a day back.
        server.ocspAge = 2 * DAY;
        assertNull(isRevoked(pki.signer.cert(), now));
    }

    @Test
    void responderOfAnotherCaCountsOnlyWhenTrusted() throws Exception {
        Date now = new Date();
        TestPki.Ca other = pki.newCa("other", "CN=Other CA, C=MD", pki.root);
        // Has the OCSP signing purpose, but was issued by another CA than the one that issued the
        // signer.
        TestPki.Issued foreign = pki.issue(other, "CN=Other OCSP Responder, C=MD", at(now, -DAY), at(now, DAY),
                KeyUsage.digitalSignature, null, null, KeyPurposeId.id_kp_OCSPSigning);
        server.ocspSigner = foreign;
        BasicOCSPResponse basic = (BasicOCSPResponse) new OCSPChecker(model(pki.signer.cert())).getOCSPResponse().getResponse();

        // authorizedResponder takes IAIK certificates, so the JCA ones are parsed again from their
        // encoding.
        X509Certificate issuer = new X509Certificate(pki.issuing.cert.getEncoded());
        X509Certificate responder = new X509Certificate(foreign.cert().getEncoded());
        // The foreign responder is accepted only once its own certificate is in the trusted list;
        // with just the issuer there, the result is null.
        assertNull(OCSPChecker.authorizedResponder(basic, issuer, List.of(issuer)));
        assertEquals(responder, OCSPChecker.authorizedResponder(basic, issuer, List.of(issuer, responder)));
    }

    @Test
    void freshnessToleratesFiveMinutesAndADayWithoutNextUpdate() {
        Date now = new Date();
        // A non-null result names a problem; a missing thisUpdate is always one.
        assertNotNull(OCSPChecker.freshnessProblem(null, null, now));
        // A thisUpdate 4 minutes ahead passes and 6 minutes ahead fails, so up to five minutes of
        // clock skew is allowed. Without nextUpdate, a thisUpdate a day and 4 minutes old passes,
        // and a day and 6 minutes old fails.
        assertNull(OCSPChecker.freshnessProblem(at(now, 4 * MINUTE), null, now));
        assertNotNull(OCSPChecker.freshnessProblem(at(now, 6 * MINUTE), null, now));
        assertNull(OCSPChecker.freshnessProblem(at(now, -DAY - 4 * MINUTE), null, now));
        assertNotNull(OCSPChecker.freshnessProblem(at(now, -DAY - 6 * MINUTE), null, now));
    }
}
