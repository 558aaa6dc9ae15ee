// Stand-in for IAIK's iaik.tsp.TSTInfo (IAIK TSP can't be had): the content of a time-stamp token, over
// BouncyCastle's TimeStampTokenInfo.
package iaik.tsp;

import java.math.BigInteger;

import org.bouncycastle.tsp.TimeStampTokenInfo;

public class TSTInfo {

    private final TimeStampTokenInfo info;

    TSTInfo(TimeStampTokenInfo info) {
        this.info = info;
    }

    /** The nonce, or null when the token carries none. */
    public BigInteger getNonce() {
        return info.getNonce();
    }

    public MessageImprint getMessageImprint() {
        return new MessageImprint(info.toASN1Structure().getMessageImprint());
    }
}
