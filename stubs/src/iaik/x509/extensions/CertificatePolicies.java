// Stand-in for IAIK's iaik.x509.extensions.CertificatePolicies (IAIK JCE can't be had): the certificate policies
// extension (RFC 5280), parsed over BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyInformation;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionInitException;

public class CertificatePolicies extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.32");

    private PolicyInformation[] policies = new PolicyInformation[0];

    public CertificatePolicies() {
        super(oid);
    }

    public PolicyInformation[] getPolicyInformation() {
        return policies.clone();
    }

    @Override
    public void init(byte[] der) throws X509ExtensionInitException {
        super.init(der);
        try {
            org.bouncycastle.asn1.x509.PolicyInformation[] infos =
                    org.bouncycastle.asn1.x509.CertificatePolicies.getInstance(der).getPolicyInformation();
            policies = new PolicyInformation[infos.length];
            for (int i = 0; i < infos.length; i++) {
                policies[i] = new PolicyInformation(infos[i]);
            }
        } catch (RuntimeException ex) {
            throw new X509ExtensionInitException("Unreadable certificate policies", ex);
        }
    }
}
