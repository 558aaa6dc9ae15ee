/*
 * Saves the first token entry that holds a certificate once under a ".PEM" name and once under a
 * ".der" name. Each file is then read back with the platform X.509 factory and must give the test
 * signer certificate. An entry made only from a key must report false and create no file.
 */
package md.cts.pkcs11.cards.certificates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.pkcs.pkcs11.objects.RSAPrivateKey;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;

import md.cts.testsupport.TokenPki;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A token certificate saved as PEM (by extension, any case) or DER. */
class CertificateFullTest {

    @Test
    void savesPemAndDer(@TempDir Path dir) throws Exception {
        java.security.cert.X509Certificate signer = TokenPki.start(false).pki().signer.cert();
        CertificateFull full = CardObjectManipulation.getInstance(1L).getPKCS11Certificates().stream()
                .filter(CertificateFull::hasCert).findFirst().orElseThrow();
        // Upper-case extension, so the format must be chosen regardless of case.
        Path pem = dir.resolve("signer.PEM");
        Path der = dir.resolve("signer.der");
        assertTrue(full.save(pem.toString()));
        assertTrue(full.save(der.toString()));

        // Only the PEM output is text; this header shows the ".PEM" name selected PEM.
        assertTrue(Files.readString(pem).startsWith("-----BEGIN CERTIFICATE-----\n"));
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (Path file : new Path[] {pem, der}) {
            try (InputStream in = Files.newInputStream(file)) {
                // generateCertificate reads both PEM and DER, so this loop checks the content of
                // both files, not their formats.
                assertEquals(signer, factory.generateCertificate(in));
            }
        }
    }

    @Test
    void anEntryOfKeysOnlyIsNotSaved(@TempDir Path dir) {
        Path pem = dir.resolve("key.pem");
        // An entry built from a bare key object has no certificate to write.
        assertFalse(new CertificateFull(new RSAPrivateKey()).save(pem.toString()));
        assertFalse(Files.exists(pem));
    }
}
