// Stand-in for IAIK's iaik.asn1.OCTET_STRING (IAIK JCE can't be had): an ASN.1 OCTET STRING, over BouncyCastle.
package iaik.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.DEROctetString;

public class OCTET_STRING extends ASN1Object {

    private final byte[] value;

    public OCTET_STRING(byte[] value) {
        this.value = value.clone();
    }

    /** All the octets of the string (a constructed string's parts joined). */
    public byte[] getWholeValue() throws IOException {
        return value.clone();
    }

    @Override
    public ASN getAsnType() {
        return ASN.OCTET_STRING;
    }

    @Override
    public DEROctetString toASN1() {
        return new DEROctetString(value);
    }
}
