// Stand-in for IAIK's iaik.asn1.ObjectID (IAIK JCE can't be had): an ASN.1 object identifier, over BouncyCastle.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class ObjectID extends ASN1Object {

    public static final ObjectID commonName = new ObjectID("2.5.4.3");
    public static final ObjectID organization = new ObjectID("2.5.4.10");
    public static final ObjectID organizationalUnit = new ObjectID("2.5.4.11");
    public static final ObjectID organizationIdentifier = new ObjectID("2.5.4.97");
    /** id-ad-ocsp, the OCSP access method of an authority information access entry. */
    public static final ObjectID ocsp = new ObjectID("1.3.6.1.5.5.7.48.1");

    private final String id;

    public ObjectID(String id) {
        this.id = new ASN1ObjectIdentifier(id).getId();
    }

    public String getID() {
        return id;
    }

    @Override
    public ASN getAsnType() {
        return ASN.ObjectID;
    }

    @Override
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
