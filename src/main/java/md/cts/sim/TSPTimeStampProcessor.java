package md.cts.sim;

import iaik.asn1.structures.AlgorithmID;
import iaik.tsp.MessageImprint;
import iaik.tsp.TimeStampReq;
import iaik.xml.crypto.xades.timestamp.TimeStampException;
import iaik.xml.crypto.xades.timestamp.TimeStampProcessor;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.xml.crypto.OctetStreamData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link TimeStampProcessor} that uses an external TSP time-stamp server to create the signatures
 * time-stamps.
 */
public abstract class TSPTimeStampProcessor implements TimeStampProcessor {

    private static final Logger logger = LoggerFactory.getLogger(TSPTimeStampProcessor.class);

    /** The random generator used for generating nonces. */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The algorithm identifier for the digests. */
    private final AlgorithmID algorithmID;

    /** The interval in [ms] between time-stamp calls. */
    private final int timeSleep;

    /**
     * Creates a new <code>TSPTimeStampProcessor</code>.
     * @param timeSleep time to sleep in [ms] before each server call.
     * @param algorithmID the algorithm identifier for the digests of the time-stamps. The same
     *            message imprint algorithm is used for all requests.
     */
    TSPTimeStampProcessor(int timeSleep, AlgorithmID algorithmID) {
        this.timeSleep = timeSleep;
        this.algorithmID = algorithmID;
    }

    @Override
    public abstract TimeStampToken timeStamp(OctetStreamData streamData) throws TimeStampException;

    /**
     * This method returns the message imprint for the time-stamp request calculated from the given
     * content.
     * @param messageStream the data to be time-stamped
     * @return the {@link iaik.tsp.MessageImprint} for the time-stamp request
     * @throws TimeStampException if the data stream is empty or cannot be read
     */
    protected MessageImprint calculateMessageImprint(OctetStreamData messageStream) throws TimeStampException {
        try {
            // An algorithm name the provider does not know ends up as a TimeStampException through
            // the outer catch.
            MessageDigest messageDigest = MessageDigest.getInstance(algorithmID.getName());
            long count = 0;
            try (InputStream stream = messageStream.getOctetStream()) {
                // Reads the stream in 8 KiB chunks, so large inputs are digested without being
                // held in memory.
                byte[] buffer = new byte[8192];
                int readBytes;

                while ((readBytes = stream.read(buffer)) != -1) {
                    messageDigest.update(buffer, 0, readBytes);
                    count += readBytes;
                }
            } catch (IOException ex) {
                throw new TimeStampException("Failed to calculate digest from given input", ex);
            }

            // Empty input is refused, so a time-stamp is never requested for a digest over no
            // data.
            if (count == 0) {
                throw new TimeStampException("Failed to calculate digest from given input: it is empty");
            }

            return new MessageImprint(this.algorithmID, messageDigest.digest());
        } catch (NoSuchAlgorithmException ex) {
            throw new TimeStampException("Failed to calculate digest from given input, " + ex.getMessage(), ex);
        }
    }

    /**
     * This method creates a time-stamp request for the given message imprint. The returned request
     * will use a random nonce and will request return a certificate.
     * @param messageImprint a {@link MessageImprint} to create a request for.
     * @return a {@link TimeStampReq} that can be sent to a time-stamp server to create the
     *         corresponding time-stamp
     * @throws NullPointerException if the {@code messageImprint} parameter is {@code null}
     */
    protected TimeStampReq createTimeStampReq(MessageImprint messageImprint) {
        if (messageImprint == null) {
            throw new NullPointerException("Argument 'messageImprint' must not be null");
        }

        TimeStampReq timeStampReq = new TimeStampReq(messageImprint);
        // Asks the server to include its certificate in the token.
        timeStampReq.setCertReq(true);

        // The nonce is a non-negative random value from 0 to 2^64 − 1. accept uses it to tie the
        // reply to this request.
        BigInteger nonce = new BigInteger(64, RANDOM);
        timeStampReq.setNonce(nonce);

        return timeStampReq;
    }

    protected void pause() {
        // Zero or negative values turn the pause off.
        if (timeSleep <= 0) {
            return;
        }
        try {
            Thread.sleep(timeSleep);
        } catch (InterruptedException e) {
            logger.error("sleep", e);
            // Restores the interrupt flag so callers can still see it. The server call then goes
            // ahead without the full wait.
            Thread.currentThread().interrupt();
        }
    }

}
