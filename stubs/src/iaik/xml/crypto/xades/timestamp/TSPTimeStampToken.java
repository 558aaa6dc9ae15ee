// Stand-in for IAIK's iaik.xml.crypto.xades.timestamp.TSPTimeStampToken (IAIK XML security can't be had): an
// RFC 3161 time-stamp token.
package iaik.xml.crypto.xades.timestamp;

public interface TSPTimeStampToken extends TimeStampToken {

    /** The DER encoded RFC 3161 TimeStampToken (a CMS SignedData ContentInfo). */
    byte[] getDEREncoded();
}
