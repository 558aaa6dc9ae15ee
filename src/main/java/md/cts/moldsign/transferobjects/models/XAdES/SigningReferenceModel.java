/*
 * Immutable pair of a signature reference's URI and its Base64 digest value, stored exactly as
 * given.
 */
package md.cts.moldsign.transferobjects.models.XAdES;

/**
 * One reference of a signature: its URI and Base64 digest value.
 */
public final class SigningReferenceModel {

    private final String uri;
    private final String digestValue;

    public SigningReferenceModel(String uri, String digestValue) {
        this.uri = uri;
        this.digestValue = digestValue;
    }

    public String getUri() {
        return uri;
    }

    public String getDigestValue() {
        return digestValue;
    }
}
