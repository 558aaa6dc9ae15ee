/*
 * Checks how GlobalCertificateProvider validates test PKI certificates against the trust store. It
 * covers the rules per operation, the trusted path and chain, and CRL revocation as of a date. It
 * also covers the status-unavailable case, which embedded CRLs resolve. The provider is a
 * process-wide singleton, so any provider a test registers is removed in finally. getVerified on
 * the model records a numeric status after validation: 0 for a good certificate, 2 for revoked and
 * 4 for untrusted.
 */
package md.cts.cryptography.providers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.security.cert.X509CRL;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import md.cts.cryptography.certificates.wrappers.CRLWrapper;
import md.cts.cryptography.crl.EmbeddedCrls;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.testsupport.TrustedPki;

import org.bouncycastle.cert.jcajce.JcaCRLStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.pki.PkiServer;
import stubs.pki.TestPki;

/**
 * Certificates of a test PKI served on 127.0.0.1 validated against /trusted.jks (its root and issuing CA).
 */
class GlobalCertificateProviderTest {

    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * The shared singleton: whatever is registered on it outlives a single test.
     */
    private static final GlobalCertificateProvider global = GlobalCertificateProvider.get();

    @TempDir
    static Path dir;
    private static PkiServer server;
    private static TestPki pki;
    private static TestPki.Issued revoked;
    private static Date revokedAt;

    @BeforeAll
    static void startPki() throws Exception {
        server = TrustedPki.serve(dir);
        pki = server.pki();
        // Revoked before anything fetches the CRL, which CrlCache then keeps for a while.
        revoked = pki.issue("CN=Revoked, C=MD", new Date(System.currentTimeMillis() + DAY));
        // Revoked one hour back, so validating now fails while validating one minute before that
        // date succeeds.
        revokedAt = new Date(System.currentTimeMillis() - 60 * 60 * 1000);
        pki.revoke(revoked.cert(), revokedAt);
    }

    @AfterAll
    static void stopPki() {
        TrustedPki.stop(server);
    }

    private static CertificateModel model(TestPki.Issued issued) {
        return new CertificateModel(issued.cert());
    }

    /**
     * Runs a validation that must throw and returns its message, which is compared with the
     * provider's constants.
     */
    private static String failure(CertificateModel model, int operation) {
        return assertThrows(OperationFailedException.class, () -> global.validateCertificate(model, operation)).getMessage();
    }

    @Test
    void validSignerHasTrustedPathChainAndHttpCrl() throws Exception {
        CertificateModel signer = model(pki.signer);
        // The signer passes each of operations 1 to 3 and keeps status 0.
        for (int operation = 1; operation <= 3; operation++) {
            global.validateCertificate(signer, operation);
        }
        assertEquals(0, signer.getVerified());

        List<CertificateModel> path = global.buildTrustedPath(signer);
        // The path runs from the leaf up: signer, issuing CA, then root.
        assertEquals(List.of(pki.signer.cert(), pki.issuing.cert, pki.root.cert),
                path.stream().map(CertificateModel::getCertificate).toList());
        List<CertificateModel> chain = global.getCertificateChain(signer);
        assertEquals(3, chain.size());
        // The root, at index 2, is marked trusted.
        assertTrue(chain.get(2).isTrusted());

        // The CRL is checked against the issuing CA, path element 1, and comes from that CA's URL
        // on the test server.
        CRLWrapper crl = global.getVerifiedCRL(signer, path.get(1).getCertificate());
        assertEquals(server.crlUrl(pki.issuing), crl.getUri());
    }

    @Test
    void refusesWrongOperationUntrustedAndExpired() throws Exception {
        Date now = new Date();
        // No certificate policy: only operation 3 is allowed.
        CertificateModel noPolicy = model(pki.issue(pki.issuing, "CN=No Policy, C=MD", new Date(now.getTime() - DAY),
                new Date(now.getTime() + DAY), TestPki.SIGNER_USAGE, null, null));
        assertEquals(GlobalCertificateProvider.NOT_VALID_FOR_OPERATION, failure(noPolicy, 1));
        // Operation 3 still succeeds without a policy, so the policy requirement depends on the
        // operation.
        global.validateCertificate(noPolicy, 3);
        // Signing-only key usage: no decryption.
        CertificateModel signingOnly = model(pki.issueSigningOnly("CN=Signing Only, C=MD"));
        assertEquals(GlobalCertificateProvider.NOT_VALID_FOR_OPERATION, failure(signingOnly, 2));

        // A CA with no parent, outside the trust store, so nothing it issues chains to a trusted
        // root.
        TestPki.Ca stranger = pki.newCa("stranger", "CN=Stranger CA, C=MD", null);
        CertificateModel untrusted = model(pki.issue(stranger, "CN=Stranger, C=MD", new Date(now.getTime() - DAY),
                new Date(now.getTime() + DAY), TestPki.SIGNER_USAGE, TestPki.POLICY, null));
        assertEquals(GlobalCertificateProvider.NOT_TRUSTED, failure(untrusted, 1));
        // A failed validation still records its status on the model, here 4.
        assertEquals(4, untrusted.getVerified());

        CertificateModel expired = model(pki.issue(pki.issuing, "CN=Expired, C=MD", new Date(now.getTime() - 10 * DAY),
                new Date(now.getTime() - DAY), TestPki.SIGNER_USAGE, TestPki.POLICY, null));
        // A certificate that expired a day ago fails with NOT_VALID, before any revocation
        // matters.
        assertEquals(GlobalCertificateProvider.NOT_VALID, failure(expired, 1));
    }

    @Test
    void revokedOnlyFromTheRevocationDate() throws Exception {
        CertificateModel model = model(revoked);
        assertEquals(GlobalCertificateProvider.REVOKED, failure(model, 1));
        // The revocation failure leaves status 2 on the model.
        assertEquals(2, model.getVerified());
        // Before its revocation the certificate was good.
        global.validateCertificate(model, new Date(revokedAt.getTime() - 60_000), 1);
    }

    @Test
    void unreachableCrlIsUnavailableUnlessEmbedded() throws Exception {
        // A CA the trust store lacks, held by another provider (as a token holds it), whose CRL is not published.
        TestPki.Ca hidden = pki.newCa("hidden", "CN=Hidden CA, C=MD", pki.root);
        // Removed from the server's CA list, so no CRL for its certificates can be fetched.
        pki.cas.remove(hidden);
        // A minimal provider listing only the hidden CA, which lets the global provider build a
        // path through it.
        CertificateProvider holder = new CertificateProvider() {
            private final List<CertificateModel> certificates = List.of(new CertificateModel(hidden.cert));
            public String getId() { return "test CAs"; }
            public Collection<CertificateModel> getCertificates(boolean privateKeyExists) { return certificates; }
            public void refreshCertificates() { }
        };
        global.registerProvider(holder, false);
        try {
            Date now = new Date();
            CertificateModel model = model(pki.issue(hidden, "CN=Hidden, C=MD", new Date(now.getTime() - DAY),
                    new Date(now.getTime() + DAY), TestPki.SIGNER_USAGE, TestPki.POLICY, null));
            // A path is found, but revocation cannot be decided, so validation fails with
            // STATUS_UNAVAILABLE rather than passing.
            assertEquals(GlobalCertificateProvider.STATUS_UNAVAILABLE, failure(model, 1));

            // The signer shipped a CRL issued after the signing time inside its CMS signature.
            Date signingTime = new Date(now.getTime() - 60_000);
            var signedData = new CMSSignedDataGenerator();
            // reissueCrl gives the DER of a fresh CRL for hidden. It is wrapped in a CMS
            // SignedData that has no signers, only this CRL and a single zero byte as content.
            signedData.addCRLs(new JcaCRLStore(List.of((X509CRL) java.security.cert.CertificateFactory.getInstance("X.509")
                    .generateCRL(new java.io.ByteArrayInputStream(pki.reissueCrl(hidden))))));
            // EmbeddedCrls.fromCms extracts the CRLs again as DER bytes; exactly one is expected.
            List<byte[]> embedded = EmbeddedCrls.fromCms(signedData.generate(new CMSProcessableByteArray(new byte[1])).getEncoded("DER"));
            assertEquals(1, embedded.size());
            // Given the embedded CRL and a signing time a minute back, the same validation now
            // passes with status 0.
            global.validateCertificate(model, signingTime, 1, embedded);
            assertEquals(0, model.getVerified());
        } finally {
            // Removed even on failure, so the hidden CA cannot leak into other tests through the
            // singleton.
            global.removeProvider(holder.getId());
        }
    }
}
