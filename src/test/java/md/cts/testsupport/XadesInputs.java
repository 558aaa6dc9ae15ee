/*
 * Builds the SignFileInputModel of the XAdES tests: the given signer, the token's user PIN, the
 * type and algorithm, the signature file to add to, the destination and the files to sign, all
 * passed as path strings.
 */
package md.cts.testsupport;

import java.nio.file.Path;
import java.util.Arrays;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;

/**
 * The XAdES signing request of the tests: the token signer with its PIN signs files into a signature file.
 */
public final class XadesInputs {

    private XadesInputs() { }

    /** Signs {@code files} with {@code type} and {@code algorithm}, adding to {@code signatureFile}, written to {@code out}. */
    public static SignFileInputModel input(CertificateModel signer, String type, String algorithm, Path signatureFile,
                                           Path out, Path... files) {
        SignFileInputModel input = new SignFileInputModel();
        input.setCertificate(signer);
        input.setPin(SoftHsmToken.USER_PIN);
        input.setType(type);
        input.setSignAlgorithm(algorithm);
        input.setSignatureFile(signatureFile.toString());
        // Each file path becomes a string; with no files given, the list is empty. Stream.toList
        // gives an unmodifiable list.
        input.setFilesToSign(Arrays.stream(files).map(Path::toString).toList());
        input.setDestinationFile(out.toString());
        return input;
    }
}
