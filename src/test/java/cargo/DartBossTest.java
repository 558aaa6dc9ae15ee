package cargo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import md.cts.testsupport.SoftHsmToken;
import md.cts.testsupport.TokenPki;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.pki.TestPki;
import stubs.renewal.RenewalServer;

/** Renewal through DartBoss: the token through p11-kit, the renewal service on 127.0.0.1. */
class DartBossTest {

    private static final String CONFIRMED = "Confirmed Org";
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static TestPki pki;
    private static RenewalServer service;
    /** In its last 30 days and renewable at the service. */
    private static X509Certificate due;
    /** Due, with a newer certificate of the same CN on the token. */
    private static X509Certificate replaced;
    /** Due, issued by a CA that is not accepted. */
    private static X509Certificate otherIssuer;
    /** Due, its organization not confirmed. */
    private static X509Certificate unconfirmed;
    /** Due and confirmed, but unknown to the service. */
    private static X509Certificate unregistered;

    @BeforeAll
    static void setUp() throws Exception {
        pki = TokenPki.start(true).pki();
        Date soon = new Date(System.currentTimeMillis() + 10 * DAY);
        due = put(pki.issue("CN=Renew Due, O=" + CONFIRMED + ", C=MD", soon), 0x11);
        replaced = put(pki.issue("CN=Renew Replaced, O=" + CONFIRMED + ", C=MD", soon), 0x12);
        put(pki.issue("CN=Renew Replaced, O=" + CONFIRMED + ", C=MD", new Date(System.currentTimeMillis() + 365 * DAY)), 0x13);
        TestPki.Ca other = pki.newCa("other", "CN=Other CA, C=MD", pki.root);
        otherIssuer = put(pki.issue(other, "CN=Renew Other, O=" + CONFIRMED + ", C=MD", new Date(System.currentTimeMillis() - DAY),
                soon, TestPki.SIGNER_USAGE, TestPki.POLICY, null), 0x14);
        unconfirmed = put(pki.issue("CN=Renew Unconfirmed, O=Unknown Org, C=MD", soon), 0x15);
        unregistered = put(pki.issue("CN=Renew Unregistered, O=" + CONFIRMED + ", C=MD", soon), 0x16);
        service = new RenewalServer(pki.issuing.cert, pki.issuing.key, Set.of(CONFIRMED));
        for (X509Certificate cert : new X509Certificate[] {due, replaced, otherIssuer, unconfirmed}) {
            service.register(cert);
        }
        service.start();
        System.setProperty("cargo.renewal.url", service.baseUrl());
    }

    @AfterAll
    static void tearDown() {
        service.stop();
    }

    private static X509Certificate put(TestPki.Issued issued, int id) throws Exception {
        SoftHsmToken.put(new KeyPair(issued.cert().getPublicKey(), issued.key()), issued.cert(), new byte[] {(byte) id},
                "renew" + id);
        return issued.cert();
    }

    /** Starts a worker and waits (bounded) for its callback: null when none came. */
    private static DartCallback.Code await(Consumer<DartCallback> start) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<DartCallback.Code> code = new AtomicReference<>();
        start.accept(c -> {
            code.set(c);
            latch.countDown();
        });
        latch.await(20, TimeUnit.SECONDS);
        return code.get();
    }

    /** The key of cert in the renewal list, or null. */
    private static Long keyOf(X509Certificate cert) {
        Map<Long, DartCertificate> list = DartBoss.getDartCertificateList();
        if (list != null) {
            for (Map.Entry<Long, DartCertificate> e : list.entrySet()) {
                if (e.getValue().getCert().equals(cert)) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    @Test
    void listsDueCertificatesTheServiceConfirms() throws Exception {
        assertEquals(DartCallback.Code.OK, await(DartBoss::startCheckCertificate));
        assertTrue(keyOf(due) != null);
        assertNull(keyOf(replaced));
        assertNull(keyOf(otherIssuer));
        assertNull(keyOf(unconfirmed));
    }

    @Test
    void noCallbackAndNoListWhenNothingIsConfirmed() throws Exception {
        RenewalServer none = new RenewalServer(pki.issuing.cert, pki.issuing.key, Set.of());
        none.start();
        System.setProperty("cargo.renewal.url", none.baseUrl());
        try {
            CountDownLatch latch = new CountDownLatch(1);
            DartBoss.startCheckCertificate(c -> latch.countDown());
            assertFalse(latch.await(5, TimeUnit.SECONDS));
            assertNull(DartBoss.getDartCertificateList());
        } finally {
            System.setProperty("cargo.renewal.url", service.baseUrl());
            none.stop();
        }
    }

    @Test
    void asksWhetherACertificateCanBeRenewed() throws Exception {
        assertEquals(DartCallback.Code.OK, await(DartBoss::startCheckCertificate));
        long key = keyOf(due);
        assertEquals(DartCallback.Code.OK, await(cb -> DartBoss.startRenewalPossibility(key, cb)));
        assertEquals(DartCallback.Code.LOCAL_ERROR, await(cb -> DartBoss.startRenewalPossibility(-1L, cb)));
        long refused = keyOf(unregistered);
        assertEquals(DartCallback.Code.REMOTE_ERROR, await(cb -> DartBoss.startRenewalPossibility(refused, cb)));
        System.setProperty("cargo.renewal.url", "http://127.0.0.1:1/renewal/");
        try {
            assertEquals(DartCallback.Code.REMOTE_ERROR, await(cb -> DartBoss.startRenewalPossibility(key, cb)));
        } finally {
            System.setProperty("cargo.renewal.url", service.baseUrl());
        }
    }
}
