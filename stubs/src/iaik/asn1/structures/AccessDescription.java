// Stand-in for IAIK's iaik.asn1.structures.AccessDescription (IAIK JCE can't be had): one entry of an authority
// information access extension (RFC 5280), over BouncyCastle.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x509.GeneralName;

public class AccessDescription {

    private final ObjectID accessMethod;
    private final GeneralName accessLocation;

    public AccessDescription(org.bouncycastle.asn1.x509.AccessDescription description) {
        this.accessMethod = new ObjectID(description.getAccessMethod().getId());
        this.accessLocation = description.getAccessLocation();
    }

    public ObjectID getAccessMethod() {
        return accessMethod;
    }

    /** The access location when it is a URI, else null. */
    public String getUriAccessLocation() {
        return accessLocation.getTagNo() == GeneralName.uniformResourceIdentifier
                ? ((ASN1String) accessLocation.getName()).getString() : null;
    }

    @Override
    public String toString() {
        return accessMethod + " " + accessLocation;
    }
}
