// Stand-in for IAIK's iaik.asn1.structures.Name (IAIK JCE can't be had): an X.500 distinguished name, over
// BouncyCastle's X500Name.
package iaik.asn1.structures;

import java.io.IOException;
import java.security.Principal;

import javax.security.auth.x500.X500Principal;

import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public class Name implements Principal {

    private final X500Name name;

    /** The name from its DER encoding. */
    public Name(byte[] der) {
        this(X500Name.getInstance(der));
    }

    public Name(X500Name name) {
        this.name = name;
    }

    public X500Name toASN1() {
        return name;
    }

    /** The value of the first attribute of type {@code type}, or null when the name has none. */
    public String getRDN(ObjectID type) {
        for (RDN rdn : name.getRDNs()) {
            for (AttributeTypeAndValue atv : rdn.getTypesAndValues()) {
                if (atv.getType().getId().equals(type.getID())) {
                    ASN1Encodable value = atv.getValue();
                    return value instanceof ASN1String ? ((ASN1String) value).getString() : IETFUtils.valueToString(value);
                }
            }
        }
        return null;
    }

    /** The DER encoding of the name. */
    public byte[] getEncoded() {
        try {
            return name.getEncoded(ASN1Encoding.DER);
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot DER-encode name", ex);
        }
    }

    /** The name as an RFC 2253 string. */
    @Override
    public String getName() {
        return new X500Principal(getEncoded()).getName();
    }

    /** Names are equal when their attributes are, values compared as X.500 matching rules normalise them. */
    @Override
    public boolean equals(Object o) {
        return o instanceof Name && name.equals(((Name) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }
}
