/*
 * Holds the top-level signatures read from one signature file, plus where that file sits and the
 * data it embeds. Counter signatures stay nested inside each signature model.
 */
package md.cts.moldsign.transferobjects.models.XAdES;

import java.util.List;

/**
 * The top-level signatures of a signature file, where it was written and the signed data it embeds.
 */
public final class XadesSignatureModelContainer {

    /**
     * Fixed at construction, although the list it points to is still mutable.
     */
    private final List<XAdESSignatureModel> signatures;
    private String fileLocation;
    /**
     * Set later, if at all; null when no data was embedded or it was never filled in.
     */
    private String encodedData;

    public XadesSignatureModelContainer(List<XAdESSignatureModel> signatures) {
        this.signatures = signatures;
    }

    public List<XAdESSignatureModel> getSignatures() {
        return signatures;
    }

    public String getFileLocation() {
        return fileLocation;
    }

    public void setFileLocation(String fileLocation) {
        this.fileLocation = fileLocation;
    }

    public String getEncodedData() {
        return encodedData;
    }

    public void setEncodedData(String encodedData) {
        this.encodedData = encodedData;
    }
}
