// Stand-in for IAIK's iaik.asn1.ASN1Object (IAIK JCE can't be had): a decoded ASN.1 value, held as BouncyCastle's form.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

public abstract class ASN1Object {

    public abstract ASN getAsnType();

    /** The value in BouncyCastle's form, for DER encoding. */
    public abstract ASN1Primitive toASN1();

    @Override
    public String toString() {
        return getAsnType() + " " + toASN1();
    }
}
