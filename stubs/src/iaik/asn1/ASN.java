// Stand-in for IAIK's iaik.asn1.ASN (IAIK JCE can't be had): the universal ASN.1 type of a decoded object.
package iaik.asn1;

public final class ASN {

    public static final ASN INTEGER = new ASN(2, "INTEGER");
    public static final ASN OCTET_STRING = new ASN(4, "OCTET STRING");
    public static final ASN ObjectID = new ASN(6, "OBJECT IDENTIFIER");
    public static final ASN SEQUENCE = new ASN(16, "SEQUENCE");
    public static final ASN SET = new ASN(17, "SET");

    private final int tag;
    private final String name;

    public ASN(int tag, String name) {
        this.tag = tag;
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ASN && ((ASN) o).tag == tag;
    }

    @Override
    public int hashCode() {
        return tag;
    }

    @Override
    public String toString() {
        return name;
    }
}
