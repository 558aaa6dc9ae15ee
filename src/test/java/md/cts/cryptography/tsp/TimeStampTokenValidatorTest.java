/*
 * Asks the test PKI's time-stamp authority over HTTP for fresh tokens and checks what
 * TimeStampTokenValidator.validate returns or throws for them. The server is started once for the
 * class and shared by every test. stamp builds a SHA-256 request for fixed data, and failure
 * returns the message key of the OperationFailedException that validate is expected to throw. The
 * untrusted case swaps the server's tsaSigner and must restore it before the test ends.
 */
package md.cts.cryptography.tsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.asn1.structures.AlgorithmID;
import iaik.tsp.MessageImprint;
import iaik.tsp.TimeStampReq;
import iaik.tsp.transport.http.TspHttpClient;

import java.net.URL;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Date;

import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.testsupport.TrustedPki;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.pki.PkiServer;
import stubs.pki.TestPki;

/**
 * Time-stamp tokens from the test PKI's TSA on 127.0.0.1, checked against /trusted.jks.
 */
class TimeStampTokenValidatorTest {

    /**
     * One day in milliseconds, used to make the stranger TSA certificate valid from yesterday to
     * tomorrow.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @TempDir
    static Path dir;
    private static PkiServer server;

    @BeforeAll
    static void startPki() throws Exception {
        // The temp dir is static so that it exists before this @BeforeAll method runs and lasts
        // until the server is stopped.
        server = TrustedPki.serve(dir);
    }

    @AfterAll
    static void stopPki() {
        TrustedPki.stop(server);
    }

    /** A token over some data from the TSA. */
    private static byte[] stamp() throws Exception {
        TimeStampReq request = new TimeStampReq(new MessageImprint(AlgorithmID.sha256,
                MessageDigest.getInstance("SHA-256").digest("data".getBytes())));
        // Sets certReq in the request, so the TSA puts its certificate into the token along with
        // the signature.
        request.setCertReq(true);
        return new TspHttpClient(new URL(server.tsaUrl())).sendRequest(request).getTimeStampResp()
                .getTimeStampToken().getEncoded();
    }

    private static String failure(byte[] token) {
        return assertThrows(OperationFailedException.class, () -> TimeStampTokenValidator.validate(token)).getMessage();
    }

    @Test
    void validTokenGivesItsTime() throws Exception {
        TimeStampTokenValidator.Result result = TimeStampTokenValidator.validate(stamp());
        // The reported time must be the token's own genTime, and within a minute of now because
        // the token was just made.
        assertEquals(result.token().getTimeStampInfo().getGenTime(), result.time());
        assertTrue(Math.abs(result.time().getTime() - System.currentTimeMillis()) < 60_000);
        // The token's signer identifier must carry the served TSA certificate's serial number.
        assertEquals(server.pki().tsa.cert().getSerialNumber(), result.token().getSID().getSerialNumber());
    }

    @Test
    void tamperedOrUntrustedTokenIsRefused() throws Exception {
        byte[] tampered = stamp();
        // The last byte belongs to the signature value.
        tampered[tampered.length - 1] ^= 1;
        assertEquals(TimeStampTokenValidator.TIMESTAMP_NOT_VALID, failure(tampered));

        TestPki pki = server.pki();
        TestPki.Ca stranger = pki.newCa("stranger", "CN=Stranger CA, C=MD", null);
        Date now = new Date();
        // From here the TSA signs with a time-stamping certificate from a new CA that the trust
        // store lacks, so a correct signature must still be refused as not trusted rather than as
        // not valid.
        server.tsaSigner = pki.issue(stranger, "CN=Stranger TSA, C=MD", new Date(now.getTime() - DAY),
                new Date(now.getTime() + DAY), TestPki.SIGNING_ONLY, null, null, KeyPurposeId.id_kp_timeStamping);
        try {
            assertEquals(TimeStampTokenValidator.TIMESTAMP_NOT_TRUSTED, failure(stamp()));
        } finally {
            // Restored in finally, so a failed assertion can't leave the stranger signer in place
            // on the shared server.
            server.tsaSigner = null;
        }
    }
}
