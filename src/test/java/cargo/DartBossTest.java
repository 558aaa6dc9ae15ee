/*
 * Drives DartBoss's renewal workers against a SoftHSM token and a local RenewalServer. The token
 * holds certificates close to expiry, and the server's address goes in the cargo.renewal.url
 * system property. setUp issues one certificate per case under its own CKA_ID and registers all
 * but one with the service. startCheckCertificate must run before a key can be looked up, because
 * keyOf reads the list that check fills. Workers report asynchronously through a DartCallback
 * code, which await turns into a bounded wait. The URL property is shared by every test, so tests
 * that change it restore it in finally.
 */
package cargo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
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

/** Renewal through DartBoss: the token through the slot filter, the renewal service on 127.0.0.1. */
class DartBossTest {

    private static final String CONFIRMED = "Confirmed Org";
    /**
     * Milliseconds in a day, computed as long so products such as 365 * DAY cannot overflow int.
     */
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
    /** Due and renewable: renewed on the token by renewsOnTheToken. */
    private static X509Certificate renewable;

    @BeforeAll
    static void setUp() throws Exception {
        pki = TokenPki.start(true).pki();
        // Ten days ahead lies inside the last 30 days before expiry, which makes these
        // certificates due.
        Date soon = new Date(System.currentTimeMillis() + 10 * DAY);
        // Each certificate goes on the token under its own one-byte CKA_ID, 0x11 to 0x17, so its
        // objects can be told apart.
        due = put(pki.issue("CN=Renew Due, O=" + CONFIRMED + ", C=MD", soon), 0x11);
        replaced = put(pki.issue("CN=Renew Replaced, O=" + CONFIRMED + ", C=MD", soon), 0x12);
        // Stored under 0x13 only as the newer, year-long certificate with replaced's subject; it
        // is not kept in a field.
        put(pki.issue("CN=Renew Replaced, O=" + CONFIRMED + ", C=MD", new Date(System.currentTimeMillis() + 365 * DAY)), 0x13);
        TestPki.Ca other = pki.newCa("other", "CN=Other CA, C=MD", pki.root);
        // Valid from a day back, with the usual signer usage and policy, so only the issuing CA
        // differs from the others.
        otherIssuer = put(pki.issue(other, "CN=Renew Other, O=" + CONFIRMED + ", C=MD", new Date(System.currentTimeMillis() - DAY),
                soon, TestPki.SIGNER_USAGE, TestPki.POLICY, null), 0x14);
        unconfirmed = put(pki.issue("CN=Renew Unconfirmed, O=Unknown Org, C=MD", soon), 0x15);
        unregistered = put(pki.issue("CN=Renew Unregistered, O=" + CONFIRMED + ", C=MD", soon), 0x16);
        renewable = put(pki.issue("CN=Renew Generate, O=" + CONFIRMED + ", C=MD", soon), 0x17);
        // The service signs with the issuing CA and confirms only the organizations in the given
        // set.
        service = new RenewalServer(pki.issuing.cert, pki.issuing.key, Set.of(CONFIRMED));
        // unregistered is not in this list, so the service refuses it even though the client lists
        // it.
        for (X509Certificate cert : new X509Certificate[] {due, replaced, otherIssuer, unconfirmed, renewable}) {
            service.register(cert);
        }
        service.start();
        // Points DartBoss at the stub service. Tests that redirect the address set this value back
        // afterwards.
        System.setProperty("cargo.renewal.url", service.baseUrl());
    }

    @AfterAll
    static void tearDown() {
        service.stop();
    }

    private static X509Certificate put(TestPki.Issued issued, int id) throws Exception {
        // The public and private keys and the certificate share one id, and the label carries the
        // id in decimal: 0x11 gives "renew17".
        SoftHsmToken.put(new KeyPair(issued.cert().getPublicKey(), issued.key()), issued.cert(), new byte[] {(byte) id},
                "renew" + id);
        return issued.cert();
    }

    /** Starts a worker and waits (bounded) for its callback: null when none came. */
    private static DartCallback.Code await(Consumer<DartCallback> start) throws InterruptedException {
        // A count of one: the first callback releases the wait.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<DartCallback.Code> code = new AtomicReference<>();
        start.accept(c -> {
            code.set(c);
            latch.countDown();
        });
        // The timeout result is ignored; if no callback came, code is still null, and the caller's
        // assertion reports that.
        latch.await(20, TimeUnit.SECONDS);
        return code.get();
    }

    /** The key of cert in the renewal list, or null. */
    private static Long keyOf(X509Certificate cert) {
        // The list is null when no check has produced one. Entries are matched by certificate
        // equality, not by key.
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

    /** The token's certificates and keys as "cert:", "pub:" or "priv:" and the hex CKA_ID; certificates also into certs. */
    private static Set<String> tokenObjects(Map<String, X509Certificate> certs) throws Exception {
        Set<String> found = new HashSet<>();
        // A read-only session suffices for listing. Logging in as user makes the private keys
        // visible too.
        Session session = SoftHsmToken.token().openSession(Token.SessionType.SERIAL_SESSION,
                Token.SessionReadWriteBehavior.RO_SESSION, null, null);
        try {
            session.login(Session.UserType.USER, SoftHsmToken.USER_PIN.toCharArray());
            session.findObjectsInit(null);
            // findObjectsInit(null) matches every object, and at most 1000 are taken in a single
            // call.
            for (iaik.pkcs.pkcs11.objects.Object object : session.findObjects(1000)) {
                if (object instanceof X509PublicKeyCertificate cert) {
                    // The CKA_ID as lowercase hex, for example byte 0x11 gives "11". It links the
                    // cert, pub and priv entries of one key pair.
                    String id = HexFormat.of().formatHex(cert.getId().getByteArrayValue());
                    found.add("cert:" + id);
                    certs.put(id, (X509Certificate) CertificateFactory.getInstance("X.509")
                            .generateCertificate(new ByteArrayInputStream(cert.getValue().getByteArrayValue())));
                } else if (object instanceof Key key) {
                    String id = HexFormat.of().formatHex(key.getId().getByteArrayValue());
                    // Any key that is not public is recorded as priv.
                    found.add((key instanceof PublicKey ? "pub:" : "priv:") + id);
                }
            }
            session.findObjectsFinal();
            session.logout();
        } finally {
            // Closed in finally, so a failed login or search does not leave the session open.
            session.closeSession();
        }
        return found;
    }

    @Test
    void listsDueCertificatesTheServiceConfirms() throws Exception {
        // Only due must be listed. replaced has a newer successor, otherIssuer an unaccepted CA,
        // and unconfirmed an unknown organization.
        assertEquals(DartCallback.Code.OK, await(DartBoss::startCheckCertificate));
        assertTrue(keyOf(due) != null);
        assertNull(keyOf(replaced));
        assertNull(keyOf(otherIssuer));
        assertNull(keyOf(unconfirmed));
    }

    @Test
    void noCallbackAndNoListWhenNothingIsConfirmed() throws Exception {
        // A service that confirms no organization at all.
        RenewalServer none = new RenewalServer(pki.issuing.cert, pki.issuing.key, Set.of());
        none.start();
        System.setProperty("cargo.renewal.url", none.baseUrl());
        try {
            CountDownLatch latch = new CountDownLatch(1);
            DartBoss.startCheckCertificate(c -> latch.countDown());
            // Waits five seconds for a callback that must not come: when nothing is confirmed, no
            // code is sent.
            assertFalse(latch.await(5, TimeUnit.SECONDS));
            assertNull(DartBoss.getDartCertificateList());
        } finally {
            // Restores the shared service address even when an assertion above failed.
            System.setProperty("cargo.renewal.url", service.baseUrl());
            none.stop();
        }
    }

    @Test
    void asksWhetherACertificateCanBeRenewed() throws Exception {
        assertEquals(DartCallback.Code.OK, await(DartBoss::startCheckCertificate));
        // Unboxing into long: a null key would throw here if due were missing from the list.
        long key = keyOf(due);
        assertEquals(DartCallback.Code.OK, await(cb -> DartBoss.startRenewalPossibility(key, cb)));
        // -1 matches no entry and gives LOCAL_ERROR, whereas a listed key that the service refuses
        // gives REMOTE_ERROR.
        assertEquals(DartCallback.Code.LOCAL_ERROR, await(cb -> DartBoss.startRenewalPossibility(-1L, cb)));
        long refused = keyOf(unregistered);
        assertEquals(DartCallback.Code.REMOTE_ERROR, await(cb -> DartBoss.startRenewalPossibility(refused, cb)));
        // Aimed at port 1 of the loopback address, the request cannot reach the service, and the
        // same key now yields REMOTE_ERROR.
        System.setProperty("cargo.renewal.url", "http://127.0.0.1:1/renewal/");
        try {
            assertEquals(DartCallback.Code.REMOTE_ERROR, await(cb -> DartBoss.startRenewalPossibility(key, cb)));
        } finally {
            System.setProperty("cargo.renewal.url", service.baseUrl());
        }
    }

    /** A new public key that does not convert (no modulus; a P-256 point off the curve) is refused. */
    @Test
    void aKeyThatDoesNotConvertIsRefused() {
        // A one-byte key and an RSAPublicKey without a modulus: decodeRSA reports failure instead
        // of throwing.
        assertFalse(new DartKey(new byte[] {1}).decodeRSA(new RSAPublicKey()));
        ECDSAPublicKey ec = new ECDSAPublicKey();
        // The DER-encoded curve OID for P-256, set as the key's EC parameters.
        ec.getEcdsaParams().setByteArrayValue(HexFormat.of().parseHex("06082a8648ce3d030107"));
        byte[] point = new byte[67]; // OCTET STRING of 04 || X || Y, with X = Y = 1
        // Layout: byte 0 is the OCTET STRING tag and byte 1 its length, 0x41 = 65. Byte 2 is the
        // uncompressed-point prefix, bytes 3 to 34 hold X and bytes 35 to 66 hold Y. That makes 1
        // + 1 + 65 = 67 bytes.
        point[0] = 0x04;
        point[1] = 0x41;
        point[2] = 0x04;
        point[34] = 1;
        point[66] = 1;
        ec.getEcPoint().setByteArrayValue(point);
        // The point (1, 1) does not satisfy the P-256 equation, so decodeEC must return false.
        assertFalse(new DartKey(new byte[] {1}).decodeEC(ec));
    }

    /**
     * A wrong PIN fails before the token is touched; a wrong nonce echoed back fails after the
     * new key pair was made, leaving it without certificate; the renewal then puts a new key pair
     * and the new certificate under a new id, and DartModule.delete drops the keys left without
     * certificate while the old (still valid) certificate keeps its keys.
     */
    @Test
    void renewsOnTheToken() throws Exception {
        // The check fills the list that keyOf reads, so it has to come first.
        assertEquals(DartCallback.Code.OK, await(DartBoss::startCheckCertificate));
        long key = keyOf(renewable);
        char[] pin = SoftHsmToken.USER_PIN.toCharArray();
        // Snapshot of the token's objects before any attempt; each later step is compared with it.
        Set<String> before = tokenObjects(new HashMap<>());
        // A wrong PIN leaves the token exactly as it was.
        assertEquals(DartCallback.Code.LOCAL_ERROR, await(cb -> DartBoss.startGenerate(key, "999999".toCharArray(), cb)));
        assertEquals(before, tokenObjects(new HashMap<>()));

        // The stub echoes a wrong nonce until reset. The finally resets it so a failure here
        // cannot spoil later requests.
        service.setWrongNonce(true);
        try {
            assertEquals(DartCallback.Code.REMOTE_ERROR, await(cb -> DartBoss.startGenerate(key, pin, cb)));
        } finally {
            service.setWrongNonce(false);
        }
        Set<String> orphans = tokenObjects(new HashMap<>());
        orphans.removeAll(before);
        // The two new objects are the pub and priv entries of a key pair that never got its
        // certificate.
        assertEquals(2, orphans.size(), "the new key pair, without certificate: " + orphans);

        assertEquals(DartCallback.Code.OK, await(cb -> DartBoss.startGenerate(key, pin, cb)));
        Map<String, X509Certificate> certs = new HashMap<>();
        Set<String> added = tokenObjects(certs);
        assertTrue(added.containsAll(before), "the old certificates and their keys stay");
        added.removeAll(before);
        // the orphaned key pair is gone: only the new key pair and its certificate were added
        String newId = added.stream().filter(o -> o.startsWith("cert:")).findFirst().orElseThrow().substring(5);
        assertEquals(Set.of("cert:" + newId, "pub:" + newId, "priv:" + newId), added);
        // 64 hex digits, that is a 32-byte CKA_ID, unlike the one-byte ids given in setUp.
        assertEquals(64, newId.length());
        X509Certificate renewed = certs.get(newId);
        assertEquals(renewable.getSubjectX500Principal(), renewed.getSubjectX500Principal());
        // Same subject but a different public key, so the renewal made a new key pair. verify then
        // throws unless the issuing CA signed the certificate.
        assertFalse(renewed.getPublicKey().equals(renewable.getPublicKey()));
        renewed.verify(pki.issuing.cert.getPublicKey());
    }
}
