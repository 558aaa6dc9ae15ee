// Stand-in for IAIK's iaik.x509.V3Extension (IAIK JCE can't be had): an X.509 v3 certificate extension; known types
// are subclasses that parse the value, over BouncyCastle.
package iaik.x509;

import iaik.asn1.ObjectID;

public class V3Extension {

    private final ObjectID oid;
    private boolean critical;
    private byte[] value;

    public V3Extension(ObjectID oid) {
        this.oid = oid;
    }

    public boolean isCritical() {
        return critical;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    /** The DER encoding of the extension value (the contents of extnValue). */
    public byte[] getValue() {
        return value == null ? null : value.clone();
    }

    /** Takes the DER extension value; subclasses parse it. */
    public void init(byte[] der) throws X509ExtensionInitException {
        this.value = der.clone();
    }

    @Override
    public String toString() {
        return oid + (critical ? " (critical)" : "");
    }
}
