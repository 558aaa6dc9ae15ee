/*
 * Builds small jars, signs them with the platform JarSigner using test PKI keys, and checks that
 * JarChecker.checkJar accepts only a jar signed by a chain from the test PKI. The PKI and its
 * trust store are created once in the class temp dir. jar writes the unsigned input, sign writes a
 * signed copy beside it, and the refusal test adds an unsigned jar, a jar changed after signing
 * and a jar signed under an unknown CA.
 */
package md.cts.pkcs11.global;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;
import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.testsupport.TrustedPki;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.pki.TestPki;

/**
 * Jars signed with the test signer, checked against /trusted.jks of the test PKI.
 */
class JarCheckerTest {

    @TempDir
    static Path dir;
    private static TestPki pki;

    @BeforeAll
    static void createPki() throws Exception {
        pki = TestPki.create(dir.resolve("pki"));
        TrustedPki.installTrustStore(pki);
    }

    @AfterEach
    void forgetTrustStore() {
        GlobalCertificateProvider.get().removeProvider("JKS trusted");
    }

    /** A jar of a folder and one entry holding {@code content}. */
    private static Path jar(String name, String content) throws Exception {
        Path jar = dir.resolve(name);
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // A directory entry with no data plus one class entry carrying the content.
            out.putNextEntry(new JarEntry("app/"));
            out.putNextEntry(new JarEntry("app/App.class"));
            out.write(content.getBytes());
        }
        return jar;
    }

    private static Path sign(Path unsigned, TestPki.Issued signer) throws Exception {
        Path signed = dir.resolve("signed-" + unsigned.getFileName());
        // The signer's certificates, in the order chain() gives them, become the CertPath that
        // JarSigner.Builder takes with the key.
        var chain = CertificateFactory.getInstance("X.509").generateCertPath(List.of(signer.chain()));
        try (ZipFile in = new ZipFile(unsigned.toFile()); OutputStream out = Files.newOutputStream(signed)) {
            // JarSigner reads the unsigned zip and writes a separate signed copy, so the unsigned
            // jar is still there afterwards.
            new JarSigner.Builder(signer.key(), chain).build().sign(in, out);
        }
        return signed;
    }

    @Test
    void acceptsJarSignedByTrustedSigner() throws Exception {
        assertTrue(JarChecker.checkJar(sign(jar("app.jar", "code"), pki.signer).toString()));
    }

    @Test
    void refusesUnsignedTamperedAndUntrustedJars() throws Exception {
        // A jar with no signature at all must be refused.
        assertFalse(JarChecker.checkJar(jar("plain.jar", "code").toString()));

        // The signed jar with the entry replaced after signing.
        Path signed = sign(jar("tampered.jar", "code"), pki.signer);
        Path tampered = dir.resolve("changed.jar");
        // Opened with verification off, so reading the signed entries here checks nothing.
        try (JarFile in = new JarFile(signed.toFile(), false);
             JarOutputStream out = new JarOutputStream(Files.newOutputStream(tampered))) {
            for (JarEntry entry : in.stream().toList()) {
                out.putNextEntry(new JarEntry(entry.getName()));
                // Every entry is copied, the manifest and signature files included, and only the
                // class bytes are replaced, so the signature is still present but no longer
                // matches that entry's data.
                out.write(entry.getName().equals("app/App.class") ? "evil".getBytes() : in.getInputStream(entry).readAllBytes());
            }
        }
        assertFalse(JarChecker.checkJar(tampered.toString()));

        TestPki.Ca stranger = pki.newCa("stranger", "CN=Stranger CA, C=MD", null);
        // Valid from a minute ago to an hour ahead, so only the unknown CA can cause the refusal.
        TestPki.Issued outsider = pki.issue(stranger, "CN=Outsider, C=MD", new Date(System.currentTimeMillis() - 60_000),
                new Date(System.currentTimeMillis() + 3_600_000), TestPki.SIGNING_ONLY, null, null);
        assertFalse(JarChecker.checkJar(sign(jar("outsider.jar", "code"), outsider).toString()));
    }
}
