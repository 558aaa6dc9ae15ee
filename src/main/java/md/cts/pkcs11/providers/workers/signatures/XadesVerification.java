package md.cts.pkcs11.providers.workers.signatures;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Represents the result of a XAdES signature verification.
 *
 * @param signatureId signature id
 * @param verificationTime verification time
 * @param timeStamped indicates if the underlying XML signature was timestamped
 * @param counterSignatures verification info for any counter-signatures
 */
public record XadesVerification(String signatureId, Date verificationTime, boolean timeStamped,
        List<XadesVerification> counterSignatures) {

    /**
     * Get list of id values for all counter-signatures, including nested ones.
     *
     * @return ids
     */
    public List<String> allCounterSignatureIds() {
        final List<String> ids = new ArrayList<>();
        // Depth-first, with each id followed by its nested ids, so A holding B, then C, gives [A,
        // B, C]. This signature's own id is excluded, and a null list throws NullPointerException.
        for (final XadesVerification cs : counterSignatures) {
            ids.add(cs.signatureId());
            ids.addAll(cs.allCounterSignatureIds());
        }
        return ids;
    }
}
