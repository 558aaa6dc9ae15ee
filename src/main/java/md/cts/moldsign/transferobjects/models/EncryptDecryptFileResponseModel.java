/*
 * Immutable holder for the path of the file written by a decryption.
 */
package md.cts.moldsign.transferobjects.models;

/**
 * The file a decryption worker wrote.
 */
public final class EncryptDecryptFileResponseModel {

    private final String file;

    public EncryptDecryptFileResponseModel(String file) {
        this.file = file;
    }

    public String getFile() {
        return file;
    }
}
