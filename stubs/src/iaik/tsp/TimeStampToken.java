// Stand-in for IAIK's iaik.tsp.TimeStampToken (IAIK TSP can't be had): an RFC 3161 time-stamp token (CMS
// SignedData), over BouncyCastle.
package iaik.tsp;

import java.io.IOException;

public class TimeStampToken {

    private final org.bouncycastle.tsp.TimeStampToken token;

    TimeStampToken(org.bouncycastle.tsp.TimeStampToken token) {
        this.token = token;
    }

    public TSTInfo getTSTInfo() {
        return new TSTInfo(token.getTimeStampInfo());
    }

    /** The DER encoding of the token (its ContentInfo). */
    public byte[] getEncoded() throws IOException {
        return token.getEncoded("DER");
    }
}
