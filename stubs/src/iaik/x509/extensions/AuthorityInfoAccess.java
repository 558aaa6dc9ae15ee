// Stand-in for IAIK's iaik.x509.extensions.AuthorityInfoAccess (IAIK JCE can't be had): the authority information
// access extension (RFC 5280), parsed over BouncyCastle.
package iaik.x509.extensions;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionInitException;

public class AuthorityInfoAccess extends V3Extension {

    public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.1");

    private List<AccessDescription> descriptions = Collections.emptyList();

    public AuthorityInfoAccess() {
        super(oid);
    }

    /** The first entry with access method {@code method}, or null. */
    public AccessDescription getAccessDescription(ObjectID method) {
        for (AccessDescription description : descriptions) {
            if (description.getAccessMethod().equals(method)) {
                return description;
            }
        }
        return null;
    }

    @Override
    public void init(byte[] der) throws X509ExtensionInitException {
        super.init(der);
        try {
            descriptions = Arrays.stream(org.bouncycastle.asn1.x509.AuthorityInformationAccess.getInstance(der)
                    .getAccessDescriptions()).map(AccessDescription::new).toList();
        } catch (RuntimeException ex) {
            throw new X509ExtensionInitException("Unreadable authority information access", ex);
        }
    }
}
