/*
 * Makes a test PKI the trust of GlobalCertificateProvider: installTrustStore copies the PKI's
 * trusted.jks into the test classes folder, serve starts a server and registers a
 * JKSTrustedCertificateProvider on that store, and stop removes the provider and stops the server.
 */
package md.cts.testsupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.JKSTrustedCertificateProvider;

import stubs.pki.PkiServer;
import stubs.pki.TestPki;

/**
 * A test PKI as the trust of GlobalCertificateProvider: its trusted.jks becomes /trusted.jks on the test class path.
 */
public final class TrustedPki {

    /**
     * Taken once from a fresh instance, so stop can remove the provider that serve registered by
     * its id, even though serve registers a different instance.
     */
    private static final String PROVIDER_ID = new JKSTrustedCertificateProvider().getId();

    private TrustedPki() { }

    /** Puts the PKI's trust store first on the test class path, where JKSTrustedCertificateProvider reads it. */
    public static void installTrustStore(TestPki pki) throws Exception {
        // The code source of this class is the test classes folder; REPLACE_EXISTING lets a newer
        // PKI's store replace the one left by an earlier run.
        Path classes = Path.of(TrustedPki.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Files.copy(pki.dir.resolve("trusted.jks"), classes.resolve("trusted.jks"), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Serves a new PKI made in {@code dir} and registers its trust store with GlobalCertificateProvider. */
    public static PkiServer serve(Path dir) throws Exception {
        PkiServer server = PkiServer.start(dir);
        installTrustStore(server.pki());
        // The store is copied before the provider is registered, so the provider finds the new
        // PKI's certificates.
        GlobalCertificateProvider.get().registerProvider(new JKSTrustedCertificateProvider(), true);
        return server;
    }

    /** Forgets the trust store and stops the server. */
    public static void stop(PkiServer server) {
        GlobalCertificateProvider.get().removeProvider(PROVIDER_ID);
        server.stop();
    }
}
