// Stand-in for IAIK's iaik.asn1.INTEGER (IAIK JCE can't be had): an ASN.1 INTEGER, over BouncyCastle.
package iaik.asn1;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;

public class INTEGER extends ASN1Object {

    private final BigInteger value;

    public INTEGER(BigInteger value) {
        this.value = value;
    }

    public BigInteger getValue() {
        return value;
    }

    @Override
    public ASN getAsnType() {
        return ASN.INTEGER;
    }

    @Override
    public ASN1Integer toASN1() {
        return new ASN1Integer(value);
    }
}
