// Stand-in for IAIK's iaik.x509.extensions.CRLDistributionPoints (IAIK JCE can't be had): the CRL distribution
// points extension (RFC 5280), parsed over BouncyCastle.
package iaik.x509.extensions;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.DistributionPoint;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionInitException;

import org.bouncycastle.asn1.x509.CRLDistPoint;

public class CRLDistributionPoints extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.31");

    private List<DistributionPoint> points = Collections.emptyList();

    public CRLDistributionPoints() {
        super(oid);
    }

    /** The points, each a {@link DistributionPoint}. */
    public Enumeration<DistributionPoint> getDistributionPoints() {
        return Collections.enumeration(points);
    }

    @Override
    public void init(byte[] der) throws X509ExtensionInitException {
        super.init(der);
        try {
            points = Arrays.stream(CRLDistPoint.getInstance(der).getDistributionPoints()).map(DistributionPoint::new).toList();
        } catch (RuntimeException ex) {
            throw new X509ExtensionInitException("Unreadable CRL distribution points", ex);
        }
    }
}
