/*
 * Checks an encoded RFC 3161 time-stamp token and returns its generation time together with the
 * parsed token. It checks, in this order, the token's signature, the signer certificate's validity
 * at the stamped time, and the signer through GlobalCertificateProvider. The time may not lie more
 * than five minutes ahead of the local clock. Any failure before the provider check becomes
 * TIMESTAMP_NOT_VALID. A provider failure becomes TIMESTAMP_NOT_TRUSTED or TIMESTAMP_NOT_VALID, or
 * is rethrown unchanged when the status is unavailable.
 */
package md.cts.cryptography.tsp;

import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampToken;

public final class TimeStampTokenValidator {

    /**
     * Name under which the Bouncy Castle provider registers; the converter and verifier builder
     * below look the provider up by this name.
     */
    private static final String cryptoProvider = "BC";

    public static final String STATUS_UNAVAILABLE   = "exception.certificate.status_unavailable";
    public static final String NOT_TRUSTED          = "exception.certificate.not_trusted";
    public static final String TIMESTAMP_PREFIX     = "exception.signatures.timestamp_";
    public static final String TIMESTAMP_NOT_VALID  = "exception.signatures.timestamp_not_valid";
    public static final String TIMESTAMP_NOT_TRUSTED = TIMESTAMP_PREFIX + "not_trusted";


    public record Result(Date time, TimeStampToken token) { }

    private TimeStampTokenValidator() { }

    public static Result validate(byte[] encodedToken) throws OperationFailedException  {
        // Bouncy Castle is added only when no provider of that name is registered yet; without it
        // the by-name lookups below would fail.
        if (Security.getProvider(cryptoProvider) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }

        TimeStampToken token;
        X509Certificate cert;
        Date time;

        try {
            token = new TimeStampToken(new CMSSignedData(encodedToken));

            // signer certificate
            var certs = token.getCertificates().getMatches(token.getSID());
            // The token must carry exactly one certificate matching its signer identifier; with
            // none or several the signer cannot be pinned down, so validation stops here.
            if (certs.size() != 1) {
                throw new IllegalArgumentException("Missing or ambiguous TSA signer");
            }

            cert = new JcaX509CertificateConverter().setProvider(cryptoProvider)
                    .getCertificate((X509CertificateHolder) certs.iterator().next());

            // validate signature
            token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(cryptoProvider).build(cert));

            // get timestamp
            time = token.getTimeStampInfo().getGenTime();
            // Allows five minutes (300000 ms) of clock difference: a time 4 minutes ahead of now
            // passes, one 6 minutes ahead is rejected.
            if (time.getTime() > System.currentTimeMillis() + (5 * 60 * 1000)) {
                throw new IllegalArgumentException("Timestamp is in the future");
            }

            // Checked against the stamped time, not the current time, so a token signed while its
            // certificate was valid still passes after that certificate expires.
            cert.checkValidity(time); // validate TST signer
        } catch (Exception exception) {
            throw new OperationFailedException(TIMESTAMP_NOT_VALID, exception);
        }

        try {
            GlobalCertificateProvider.get().validateCertificate(new CertificateModel(cert),
                    time, 3);
        } catch (OperationFailedException exception) {
            if (NOT_TRUSTED.equals(exception.getMessage())) {
                throw new OperationFailedException(TIMESTAMP_NOT_TRUSTED, exception);
            } else if (STATUS_UNAVAILABLE.equals(exception.getMessage())) {
                throw exception;
            } else {
                throw new OperationFailedException(TIMESTAMP_NOT_VALID, exception);
            }
        }

        return new Result(time, token);
    }
}
