// Stand-in for IAIK's iaik.xml.crypto.xades.timestamp.TimeStampToken (IAIK XML security can't be had).
package iaik.xml.crypto.xades.timestamp;

import java.security.cert.X509Certificate;
import java.util.Date;

public interface TimeStampToken {

    /** The time the token asserts. */
    Date getTime();

    /** The certificate of the TSA that signed the token, or null when the token does not carry it. */
    X509Certificate getTSACertificate();
}
