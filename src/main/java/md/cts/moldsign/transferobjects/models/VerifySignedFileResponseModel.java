/*
 * Immutable-field result of a XAdES verification: the verdict, the ids of counter signatures,
 * whether a timestamp was found, and the time the check used.
 */
package md.cts.moldsign.transferobjects.models;

import java.util.Date;
import java.util.List;

/**
 * Outcome of verifying a XAdES signature against files.
 */
public final class VerifySignedFileResponseModel {

    private final boolean valid;
    /**
     * Stored by reference. A list the caller changes later changes here too, and a null list stays
     * null.
     */
    private final List<String> counterSignatureIds;
    private final boolean timeStamped;
    /**
     * java.util.Date is mutable and is handed out as is, so callers should not change the returned
     * object.
     */
    private final Date verificationTime;

    public VerifySignedFileResponseModel(boolean valid, List<String> counterSignatureIds,
            boolean timeStamped, Date verificationTime) {
        this.valid = valid;
        this.counterSignatureIds = counterSignatureIds;
        this.timeStamped = timeStamped;
        this.verificationTime = verificationTime;
    }

    public boolean isValid() {
        return valid;
    }

    public List<String> getCounterSignatureIds() {
        return counterSignatureIds;
    }

    public boolean isTimeStamped() {
        return timeStamped;
    }

    public Date getVerificationTime() {
        return verificationTime;
    }
}
