// Stand-in for IAIK's iaik.asn1.ObjectID (IAIK JCE can't be had): an ASN.1 object identifier, over BouncyCastle.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class ObjectID {

    private final String id;

    public ObjectID(String id) {
        this.id = new ASN1ObjectIdentifier(id).getId();
    }

    public String getID() {
        return id;
    }

    public ASN1ObjectIdentifier toASN1() {
        return new ASN1ObjectIdentifier(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectID && ((ObjectID) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
