// Stand-in for IAIK's iaik.utils.RFC2253NameParser (IAIK JCE can't be had): reads an RFC 2253 string into a Name,
// over BouncyCastle's name parsing; attribute keywords can be registered.
package iaik.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public class RFC2253NameParser {

    /** Keywords registered on top of the standard ones, by lower-case keyword. */
    private static final Map<String, ObjectID> REGISTERED = new ConcurrentHashMap<>();

    private static final BCStyle STYLE = new BCStyle() {
        @Override
        public ASN1ObjectIdentifier attrNameToOID(String attrName) {
            ObjectID registered = REGISTERED.get(attrName.trim().toLowerCase(java.util.Locale.ROOT));
            return registered != null ? registered.toASN1() : super.attrNameToOID(attrName);
        }
    };

    private final String name;

    public RFC2253NameParser(String name) {
        this.name = name;
    }

    /** Makes the parser read attribute keyword {@code keyword} as type {@code oid}. */
    public static void register(String keyword, ObjectID oid) {
        REGISTERED.put(keyword.trim().toLowerCase(java.util.Locale.ROOT), oid);
    }

    /**
     * Parses the string. Its RDNs come most significant last (RFC 2253), so they are reversed into the order of the
     * encoded name.
     *
     * @throws RFC2253NameParserException when the string is not a distinguished name
     */
    public Name parse() throws RFC2253NameParserException {
        try {
            RDN[] rdns = IETFUtils.rDNsFromString(name, STYLE);
            RDN[] ordered = new RDN[rdns.length];
            for (int i = 0; i < rdns.length; i++) {
                ordered[i] = rdns[rdns.length - 1 - i];
            }
            return new Name(new X500Name(STYLE, ordered));
        } catch (RuntimeException ex) {
            throw new RFC2253NameParserException("Not an RFC 2253 name: " + name, ex);
        }
    }
}
