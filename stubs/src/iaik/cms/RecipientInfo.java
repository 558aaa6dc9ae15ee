// Stand-in for IAIK's iaik.cms.RecipientInfo (IAIK CMS can't be had): one recipient of enveloped data, over
// BouncyCastle's RecipientInformation.
package iaik.cms;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.KeyTransRecipientInformation;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;

public class RecipientInfo {

    private final RecipientInformation info;

    RecipientInfo(RecipientInformation info) {
        this.info = info;
    }

    RecipientInformation getInformation() {
        return info;
    }

    /**
     * Returns the recipient identifier when this is a key-transport recipient naming the given
     * certificate (by issuer and serial number, or by subject key identifier), else null.
     */
    public RecipientId isRecipientInfoFor(X509Certificate certificate) {
        if (!(info instanceof KeyTransRecipientInformation)) {
            return null;
        }
        try {
            RecipientId rid = info.getRID();
            return rid.match(new X509CertificateHolder(certificate.getEncoded())) ? rid : null;
        } catch (CertificateEncodingException | java.io.IOException ex) {
            return null;
        }
    }
}
