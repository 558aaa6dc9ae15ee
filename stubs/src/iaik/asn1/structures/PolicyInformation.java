// Stand-in for IAIK's iaik.asn1.structures.PolicyInformation (IAIK JCE can't be had): one certificate policy
// (RFC 5280 PolicyInformation), over BouncyCastle.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

public class PolicyInformation {

    private final ObjectID policyIdentifier;

    public PolicyInformation(org.bouncycastle.asn1.x509.PolicyInformation info) {
        this.policyIdentifier = new ObjectID(info.getPolicyIdentifier().getId());
    }

    public ObjectID getPolicyIdentifier() {
        return policyIdentifier;
    }

    @Override
    public String toString() {
        return policyIdentifier.toString();
    }
}
