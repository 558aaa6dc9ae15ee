// Stand-in for IAIK's iaik.asn1.DerCoder (IAIK JCE can't be had): DER encoding and decoding of ASN.1 objects, over BouncyCastle.
package iaik.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;

public final class DerCoder {

    private DerCoder() {
    }

    /** The DER encoding of {@code object}. */
    public static byte[] encode(ASN1Object object) {
        try {
            return object.toASN1().getEncoded(ASN1Encoding.DER);
        } catch (IOException ex) {
            throw new IllegalArgumentException("Cannot DER-encode " + object.getAsnType(), ex);
        }
    }

    /**
     * Decodes one ASN.1 value filling all of {@code encoded}: INTEGER, OCTET STRING and OBJECT IDENTIFIER as their own
     * classes, any other type as a plain {@link ASN1Object} of that type.
     */
    public static ASN1Object decode(byte[] encoded) throws CodingException {
        if (encoded == null) {
            throw new CodingException("No data to decode");
        }
        ASN1Primitive p;
        try {
            p = ASN1Primitive.fromByteArray(encoded);
        } catch (IOException | RuntimeException ex) {
            throw new CodingException("Not a single ASN.1 value: " + ex.getMessage(),
                    new DerInputException(ex.getMessage(), ex));
        }
        if (p instanceof ASN1Integer) {
            return new INTEGER(((ASN1Integer) p).getValue());
        }
        if (p instanceof ASN1OctetString) {
            return new OCTET_STRING(((ASN1OctetString) p).getOctets());
        }
        if (p instanceof ASN1ObjectIdentifier) {
            return new ObjectID(((ASN1ObjectIdentifier) p).getId());
        }
        final ASN type = p instanceof ASN1Sequence ? ASN.SEQUENCE
                : p instanceof ASN1Set ? ASN.SET
                : p instanceof ASN1TaggedObject ? new ASN(-1 - ((ASN1TaggedObject) p).getTagNo(), "[" + ((ASN1TaggedObject) p).getTagNo() + "]")
                : universal(p);
        final ASN1Primitive value = p;
        return new ASN1Object() {
            @Override
            public ASN getAsnType() {
                return type;
            }

            @Override
            public ASN1Primitive toASN1() {
                return value;
            }
        };
    }

    private static ASN universal(ASN1Primitive p) {
        try {
            byte[] der = p.getEncoded(ASN1Encoding.DER);
            int tag = der[0] & 0x1f;
            return new ASN(tag, p.getClass().getSimpleName());
        } catch (IOException ex) {
            return new ASN(0, p.getClass().getSimpleName());
        }
    }
}
