/*
 * Builds and explains the messages of the integrity checks. message joins a reason and a detail.
 * explain looks for a known reason at the start of a message and replaces it with a longer
 * explanation, keeping the detail in parentheses.
 */
package md.cts.moldsign.pdf;

import java.util.Map;

/**
 * The reasons PdfIntegrityValidator gives. Each of its messages starts with one of these reasons,
 * then ": " and the detail; explain turns a message into a sentence for the log.
 */
public final class PdfIntegrityReasons {
    /**
     * Each constant is both a message prefix and a key of EXPLANATIONS, so a new reason needs an
     * entry there before explain can explain it.
     */
    static final String BYTE_RANGE = "Malformed ByteRange";
    static final String CONTENTS = "Contents mismatch";
    static final String REVISION = "Revision not covered";
    static final String NOT_IN_REVISION = "Signature not in its revision";
    static final String UNREADABLE = "Unreadable revision";
    static final String CHANGED = "Changed after signing";
    static final String APPENDED = "Appended data";

    /**
     * Map.of gives no iteration order, but explain still finds at most one match, because no
     * reason followed by ": " begins another.
     */
    private static final Map<String, String> EXPLANATIONS = Map.of(
            BYTE_RANGE, "the signature's ByteRange is missing or does not fit the file,"
                    + " so the signature was damaged or the file rewritten after signing",
            CONTENTS, "the bytes left out of the signed range are not exactly the signature's Contents,"
                    + " so data was put into the unsigned gap or the signature replaced",
            REVISION, "the signed range does not end where a revision ends,"
                    + " so the file was rewritten or cut after signing",
            NOT_IN_REVISION, "the revision covered by the signed range does not hold this signature",
            UNREADABLE, "the revision covered by the signature cannot be parsed",
            CHANGED, "a later incremental update changed the document beyond adding signatures,"
                    + " their fields and validation data",
            APPENDED, "data that is not a PDF revision was appended after the last revision");

    private PdfIntegrityReasons() {
    }

    static String message(String reason, String detail) {
        // Example: message(CONTENTS, "x") gives "Contents mismatch: x".
        return reason + ": " + detail;
    }

    /** The explanation of a validator message; other messages come back as they are. */
    public static String explain(String message) {
        // A message that is null, as from an exception built without one, gets a fixed text
        // instead of throwing.
        if (message == null) {
            return "no reason given";
        }
        for (Map.Entry<String, String> reason : EXPLANATIONS.entrySet()) {
            if (message.startsWith(reason.getKey() + ": ")) {
                // The detail starts two characters after the reason, skipping ": ". For example,
                // "Contents mismatch: x" becomes the CONTENTS explanation followed by " (x)".
                return reason.getValue() + " (" + message.substring(reason.getKey().length() + 2) + ")";
            }
        }
        return message;
    }
}
