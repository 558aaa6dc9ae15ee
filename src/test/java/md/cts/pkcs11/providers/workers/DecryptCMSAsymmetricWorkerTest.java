/*
 * Decrypts CMS EnvelopedData files with DecryptCMSAsymmetricWorker using the test token's private
 * key and checks three refusals: a file enveloped for another certificate, a file that isn't CMS,
 * and a certificate limited to signing. envelopedFor builds the input with BouncyCastle key
 * transport and AES-256-CBC, and failure returns the message key of the expected
 * OperationFailedException. isOpen reads /proc/self/fd to check that the worker closed its input,
 * so these tests need Linux.
 */
package md.cts.pkcs11.providers.workers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.stream.Stream;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.testsupport.SoftHsmToken;
import md.cts.testsupport.TokenPki;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.pki.TestPki;

/**
 * Files enveloped for the token certificate are decrypted with the token's key.
 */
class DecryptCMSAsymmetricWorkerTest {

    private static final byte[] CONTENT = "Enveloped for the token\n".getBytes(StandardCharsets.UTF_8);

    @TempDir
    static Path dir;
    private static TestPki pki;
    private static TestPki.Issued signingOnly;

    @BeforeAll
    static void startToken() throws Exception {
        pki = TokenPki.start(false).pki();
        // A signing-only certificate on the token too, written before any login of the program.
        signingOnly = pki.issueSigningOnly("CN=Signing Only, C=MD");
        // The signing-only key pair and certificate go straight into the token with their own id
        // and the label "signing-only", by which the test finds the listed model later.
        SoftHsmToken.put(new KeyPair(signingOnly.cert().getPublicKey(), signingOnly.key()), signingOnly.cert(),
                new byte[] {0x05, 0x06}, "signing-only");
    }

    /** What `openssl cms -encrypt -outform DER -aes256 -recip cert.pem` makes. */
    private static Path envelopedFor(X509Certificate recipient) throws Exception {
        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        // Key transport encrypts the content key with the recipient certificate's public key, so
        // only the matching private key can open the envelope.
        generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipient));
        byte[] der = generator.generate(new CMSProcessableByteArray(CONTENT),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build()).getEncoded();
        // A new temp file name on every call, so several envelopes can sit in the shared dir.
        return Files.write(Files.createTempFile(dir, "in", ".p7m"), der);
    }

    private static DecryptCMSAsymmetricWorker worker(Path in, Path out, CertificateModel certificate) {
        // Each worker gets the test reader's provider, both paths, the certificate model and the
        // user PIN.
        return new DecryptCMSAsymmetricWorker(SecurityOperationsProviderManager.getProvider(TokenPki.reader().getId()),
                in.toString(), out.toString(), certificate, SoftHsmToken.USER_PIN.toCharArray());
    }

    private static String failure(Path in, Path out, CertificateModel certificate) {
        return assertThrows(OperationFailedException.class, () -> worker(in, out, certificate).call()).getMessage();
    }

    /** Whether this process still holds the file open (Linux: /proc/self/fd). */
    private static boolean isOpen(Path file) throws IOException {
        // The real path, since the /proc/self/fd links point at resolved paths.
        Path real = file.toRealPath();
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(real);
                } catch (IOException ex) {
                    // A descriptor that closes or isn't a link between the listing and this read
                    // counts as a different file.
                    return false;
                }
            });
        }
    }

    @Test
    void decryptsFileEnvelopedForTheTokenCertificate() throws Exception {
        Path out = dir.resolve("plain.txt");
        Path in = envelopedFor(pki.signer.cert());
        // The result names the output path it wrote.
        assertEquals(out.toString(), worker(in, out, TokenPki.signer()).call().getFile());
        assertArrayEquals(CONTENT, Files.readAllBytes(out));
        assertFalse(isOpen(in), "the encrypted file is released");
    }

    @Test
    void refusesOtherRecipientNonCmsAndSigningOnlyCertificate() throws Exception {
        Path out = dir.resolve("refused.txt");
        // Another certificate from the same PKI with the signer's expiry date, so only the
        // recipient differs.
        Path other = envelopedFor(pki.issue("CN=Someone Else, C=MD", pki.signer.cert().getNotAfter()).cert());
        assertEquals("exception.decryption.wrong_certificate", failure(other, out, TokenPki.signer()));
        // A refusal leaves no output file.
        assertFalse(Files.exists(out));
        assertFalse(isOpen(other), "the encrypted file is released");

        Path notCms = Files.write(dir.resolve("plain.p7m"), CONTENT);
        // Plain bytes with a .p7m name are not CMS and get their own message key.
        assertEquals("exception.decryption.invalid_file_format", failure(notCms, out, TokenPki.signer()));

        // The signing-only certificate as the program lists it after a refresh.
        GlobalCertificateProvider.get().refreshProviderCertificates();
        // After the refresh, the certificate written in startToken is listed like any other, and
        // this model is the one the worker must refuse.
        CertificateModel model = GlobalCertificateProvider.get().getCertificatesForProvider(TokenPki.reader().getId(), true)
                .stream().filter(m -> "signing-only".equals(m.getLabel())).findFirst().orElseThrow();
        assertEquals("exception.certificate.not_valid_for_operation",
                failure(envelopedFor(signingOnly.cert()), out, model));
        assertFalse(Files.exists(out));
    }
}
