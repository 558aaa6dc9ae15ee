// Stand-in for IAIK's iaik.tsp.TimeStampReq (IAIK TSP can't be had): an RFC 3161 time-stamp request, over
// BouncyCastle.
package iaik.tsp;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;

public class TimeStampReq {

    private final MessageImprint messageImprint;
    private boolean certReq;
    private BigInteger nonce;

    public TimeStampReq(MessageImprint messageImprint) {
        this.messageImprint = messageImprint;
    }

    public void setCertReq(boolean certReq) {
        this.certReq = certReq;
    }

    public void setNonce(BigInteger nonce) {
        this.nonce = nonce;
    }

    public BigInteger getNonce() {
        return nonce;
    }

    public MessageImprint getMessageImprint() {
        return messageImprint;
    }

    /** The DER encoding of the request. */
    public byte[] getEncoded() throws IOException {
        return new org.bouncycastle.asn1.tsp.TimeStampReq(messageImprint.toASN1(), null,
                nonce == null ? null : new ASN1Integer(nonce), certReq ? ASN1Boolean.TRUE : null, null)
                .getEncoded(ASN1Encoding.DER);
    }
}
