// Stand-in for IAIK's iaik.asn1.structures.DistributionPoint (IAIK JCE can't be had): one CRL distribution point
// (RFC 5280) with its URIs, loading the CRL through java.net.URL; over BouncyCastle and the JDK.
package iaik.asn1.structures;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

public class DistributionPoint {

    private static final int TIMEOUT_MS = 20_000;

    private final String[] uris;

    public DistributionPoint(org.bouncycastle.asn1.x509.DistributionPoint point) {
        List<String> found = new ArrayList<>();
        DistributionPointName name = point.getDistributionPoint();
        if (name != null && name.getType() == DistributionPointName.FULL_NAME) {
            for (GeneralName general : GeneralNames.getInstance(name.getName()).getNames()) {
                if (general.getTagNo() == GeneralName.uniformResourceIdentifier) {
                    found.add(((ASN1String) general.getName()).getString());
                }
            }
        }
        this.uris = found.toArray(new String[0]);
    }

    /** Whether the distribution point names at least one URI. */
    public boolean containsUriDpName() {
        return uris.length > 0;
    }

    /** The URIs of the distribution point's full name, in their order. */
    public String[] getDistributionPointNameURIs() {
        return uris.clone();
    }

    /**
     * Loads the CRL from the first of the point's URIs that yields one (any scheme java.net.URL reads, such as
     * http: or file:).
     *
     * @throws IOException when no URI can be read
     * @throws CRLException when what was read is not an X.509 CRL
     */
    public X509CRL loadCrl() throws IOException, CRLException {
        if (uris.length == 0) {
            throw new IOException("The distribution point has no URI");
        }
        IOException failure = null;
        for (String uri : uris) {
            try {
                return loadCrl(uri);
            } catch (IOException ex) {
                failure = ex;
            }
        }
        throw failure;
    }

    /** Loads the X.509 CRL (DER or PEM) at {@code uri}. */
    public static X509CRL loadCrl(String uri) throws IOException, CRLException {
        URLConnection connection = new URL(uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try (InputStream in = connection.getInputStream()) {
            return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
        } catch (CertificateException ex) {
            throw new CRLException(ex);
        }
    }

    @Override
    public String toString() {
        return String.join(", ", uris);
    }
}
