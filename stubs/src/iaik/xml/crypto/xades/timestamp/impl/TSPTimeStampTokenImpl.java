// Stand-in for IAIK's iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl (IAIK XML security can't be had):
// an RFC 3161 token parsed with BouncyCastle.
package iaik.xml.crypto.xades.timestamp.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;

import iaik.xml.crypto.xades.timestamp.TSPTimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampException;

public class TSPTimeStampTokenImpl implements TSPTimeStampToken {

    private final byte[] encoded;
    private final TimeStampToken token;

    /** @param encoded DER encoded RFC 3161 TimeStampToken */
    public TSPTimeStampTokenImpl(byte[] encoded) throws TimeStampException {
        try {
            this.token = new TimeStampToken(new CMSSignedData(encoded));
            this.encoded = token.getEncoded();
        } catch (CMSException | TSPException | IOException | RuntimeException ex) {
            throw new TimeStampException("Not an RFC 3161 time-stamp token: " + ex.getMessage(), ex);
        }
    }

    /** @param token a TSP token, e.g. from a TSA response */
    public TSPTimeStampTokenImpl(iaik.tsp.TimeStampToken token) throws TimeStampException {
        this(encoded(token));
    }

    private static byte[] encoded(iaik.tsp.TimeStampToken token) throws TimeStampException {
        try {
            return token.getEncoded();
        } catch (IOException ex) {
            throw new TimeStampException("Cannot encode the time-stamp token", ex);
        }
    }

    /** The BouncyCastle form of the token. */
    public TimeStampToken getToken() {
        return token;
    }

    @Override
    public Date getTime() {
        return token.getTimeStampInfo().getGenTime();
    }

    @Override
    public X509Certificate getTSACertificate() {
        @SuppressWarnings("unchecked")
        Collection<X509CertificateHolder> matches = token.getCertificates().getMatches(token.getSID());
        if (matches.isEmpty()) {
            return null;
        }
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(matches.iterator().next().getEncoded()));
        } catch (CertificateException | IOException ex) {
            throw new IllegalStateException("Bad TSA certificate in the time-stamp token", ex);
        }
    }

    @Override
    public byte[] getDEREncoded() {
        return encoded.clone();
    }
}
