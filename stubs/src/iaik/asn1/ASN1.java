// Stand-in for IAIK's iaik.asn1.ASN1 (IAIK JCE can't be had): an ASN.1 object and its DER encoding.
package iaik.asn1;

public class ASN1 {

    private final ASN1Object object;

    public ASN1(ASN1Object object) {
        this.object = object;
    }

    /** The DER encoding of the object. */
    public byte[] toByteArray() throws CodingException {
        try {
            return object.toASN1().getEncoded("DER");
        } catch (java.io.IOException | RuntimeException ex) {
            throw new CodingException("Cannot DER-encode " + object.getAsnType(), ex);
        }
    }
}
