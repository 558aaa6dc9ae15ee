// Stand-in for IAIK's iaik.tsp.TimeStampResp (IAIK TSP can't be had): an RFC 3161 time-stamp response, over
// BouncyCastle's TimeStampResponse.
package iaik.tsp;

import iaik.asn1.CodingException;

import java.io.IOException;

import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampResponse;

public class TimeStampResp {

    private final TimeStampResponse response;

    public TimeStampResp(byte[] encoded) throws CodingException {
        try {
            response = new TimeStampResponse(encoded);
        } catch (TSPException | IOException | RuntimeException ex) {
            throw new CodingException("Not a time-stamp response: " + ex.getMessage(), ex);
        }
    }

    /** The token, or null when the server granted none. */
    public TimeStampToken getTimeStampToken() {
        org.bouncycastle.tsp.TimeStampToken token = response.getTimeStampToken();
        return token == null ? null : new TimeStampToken(token);
    }

    public PKIStatusInfo getPKIStatusInfo() {
        org.bouncycastle.asn1.cmp.PKIFailureInfo fail = response.getFailInfo();
        return new PKIStatusInfo(response.getStatus(), fail == null ? null : new PKIFailureInfo(fail.intValue()));
    }
}
