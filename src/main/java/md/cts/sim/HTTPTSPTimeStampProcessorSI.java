package md.cts.sim;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.tsp.MessageImprint;
import iaik.tsp.PKIFailureInfo;
import iaik.tsp.TSTInfo;
import iaik.tsp.TimeStampReq;
import iaik.tsp.TimeStampResp;
import iaik.tsp.transport.http.TspHttpClient;
import iaik.tsp.transport.http.TspHttpResponse;
import iaik.xml.crypto.xades.timestamp.TimeStampException;
import iaik.xml.crypto.xades.timestamp.TimeStampProcessor;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import javax.xml.crypto.OctetStreamData;

import md.cts.cryptography.tsp.TimeStampTokenValidator;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

/**
 * A {@link TimeStampProcessor} that uses an external TSP time-stamp server to create the signatures
 * timestamps.
 */
public final class HTTPTSPTimeStampProcessorSI extends TSPTimeStampProcessor implements TimeStampProcessor {

    /** The URL of the time-stamp server. */
    private final URL url_;

    /**
     * Creates a new <code>HTTPTSPTimeStampProcessorSI</code> which will send requests to the given
     * URL.
     * @param url the URL of the time-stamp server
     * @param timeSleep time to sleep in [ms] before each server call.
     * @param algorithmID the algorithm identifier for the digests of the time-stamps. The same
     *            message imprint algorithm is used for all requests.
     * @exception MalformedURLException if the specified URL has an illegal format.
     */
    public HTTPTSPTimeStampProcessorSI(String url, int timeSleep, AlgorithmID algorithmID) throws MalformedURLException {
        super(timeSleep, algorithmID);
        this.url_ = new URL(url);
    }

    @Override
    public TimeStampToken timeStamp(OctetStreamData streamData) throws TimeStampException {

        MessageImprint messageImprint = calculateMessageImprint(streamData);

        TimeStampReq timeStampReq = createTimeStampReq(messageImprint);

        // Waits the configured interval before every server call.
        pause();
        TspHttpResponse response;
        try {
            TspHttpClient tspHttpClient = new TspHttpClient(url_);
            response = tspHttpClient.sendRequest(timeStampReq);
        } catch (IOException | CodingException ex) {
            throw new TimeStampException("Failed to receive time-stamp, " + ex.getMessage(), ex);
        }
        // An error response carries no time-stamp response to read, so it fails here first.
        if (response.isErrorResponse()) {
            throw new TimeStampException("Failed to receive time-stamp, " + response.getErrorMsg());
        }
        TimeStampResp timeStampResp = response.getTimeStampResp();

        iaik.tsp.TimeStampToken timeStampToken = timeStampResp.getTimeStampToken();
        // Without a token the server refused the request. The PKI failure info is the only
        // explanation available, so it is reported when the response carries it.
        if (timeStampToken == null) {
            PKIFailureInfo failureInfo = timeStampResp.getPKIStatusInfo().getPKIFailureInfo();
            throw new TimeStampException("Failed to receive time-stamp, "
                + (failureInfo != null ? failureInfo.getFailureInfo() : "no failure info"));
        }

        // The token is returned only after it has been matched against this exact request.
        return accept(timeStampReq, timeStampToken);
    }

    /**
     * Test whether the given time-stamp really matches the given request i.e. whether it is an
     * acceptable time-stamp with respect to the given request, and returns the time-stamp as an
     * {@code TSPTimeStampTokenImpl } if it is.
     * @param req The initial request
     * @param tst The token to check the acceptability for
     * @return the IAIK-Java implementation of {@link TimeStampToken}
     * @throws TimeStampException if the provided token cannot be accepted as a result of the provided request
     */
    static TimeStampToken accept(TimeStampReq req, iaik.tsp.TimeStampToken tst) throws TimeStampException {
        // The checks run from cheapest to most expensive: a TSTInfo must exist, the nonce must
        // match, the message imprint must match, and only then is the full token validated.
        TSTInfo tstInfo = tst.getTSTInfo();

        if (tstInfo == null) {
            throw new TimeStampRejectedException("exception.signatures.timestamp_not_valid",
                                                 "The time-stamp token has no TSTInfo");
        }
        // The nonce is only compared when the request carried one. Requests from
        // createTimeStampReq always do, so a reply without a nonce is rejected.
        if (req.getNonce() != null && !req.getNonce().equals(tstInfo.getNonce())) {
            throw new TimeStampRejectedException("exception.signatures.timestamp_not_valid",
                                                 "The time-stamp does not answer this request (nonce)");
        }
        MessageImprint msgImprintReq = req.getMessageImprint();
        MessageImprint msgImprintTSTInfo = tstInfo.getMessageImprint();
        // Both the hash algorithm and the digest must match. Equal digest bytes under another
        // algorithm are refused.
        if (msgImprintTSTInfo == null
                || !msgImprintReq.getHashAlgorithm().equals(msgImprintTSTInfo.getHashAlgorithm())
                || !Arrays.equals(msgImprintReq.getHashedMessage(), msgImprintTSTInfo.getHashedMessage())) {
            throw new TimeStampRejectedException("exception.signatures.timestamp_not_valid",
                                                 "The time-stamp is for other data (message imprint)");
        }

        TSPTimeStampTokenImpl timeStampToken = new TSPTimeStampTokenImpl(tst);
        try {
            // The validator takes the DER encoding of the token, not the token object.
            TimeStampTokenValidator.validate(timeStampToken.getDEREncoded());
        } catch (OperationFailedException opeEx) {
            // The message of OperationFailedException is passed on as the message key. Any other
            // failure falls back to the generic key.
            throw new TimeStampRejectedException(opeEx.getMessage(), "The time-stamp is not acceptable: " + opeEx.getMessage(), opeEx);
        } catch (Exception ex) {
            throw new TimeStampRejectedException("exception.signatures.timestamp_not_valid", "The time-stamp cannot be read", ex);
        }

        return timeStampToken;
    }

}
