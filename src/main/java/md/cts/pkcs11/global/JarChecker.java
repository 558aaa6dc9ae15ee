/*
 * Opens the jar with verification on and reads each non-directory entry in full so its signature
 * is checked. It then looks up the chain of each signed entry's first certificate through the
 * global certificate provider and passes the entry when any element of that chain is trusted. The
 * first entry that fails ends the scan with false.
 */
package md.cts.pkcs11.global;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.JKSTrustedCertificateProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accepts the jar only if every non-directory entry is signed and the signer's certificate chain
 * contains a trusted element. Any IOException, entry not matching its signature or unsigned entry outside META-INF
 * yields false.
 */
public final class JarChecker {

    private static final Logger logger = LoggerFactory.getLogger(JarChecker.class);

    public static boolean checkJar(String jarFile) {
        // Registered on each call, before any chain lookup, so that certificates from the JKS
        // trust source can come back marked trusted.
        GlobalCertificateProvider.get().registerProvider(new JKSTrustedCertificateProvider(), true);

        try (JarFile jar = new JarFile(jarFile, true)) {
            // One 8 KB buffer is reused to drain every entry; its contents are never read.
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }

                logger.info("Verifing entry: {}", entry.getName());

                // The entry must be read completely before its certificates become available
                InputStream is = jar.getInputStream(entry);
                // With verification on, an entry whose content does not match its digest raises a
                // SecurityException here, which the catch below turns into false.
                while (is.read(buffer) != -1) {
                }
                is.close();
                Certificate[] certificates = entry.getCertificates();
                if (certificates == null) {
                    // Unsigned META-INF entries, such as the signature files themselves, are
                    // skipped rather than rejected.
                    if (entry.getName().startsWith("META-INF")) {
                        continue;
                    }
                    return false;
                } else {
                    // Only the first certificate is checked. When an entry has several signers,
                    // their chains are laid end to end, so this is the first signer's own
                    // certificate.
                    Certificate certificate = certificates[0];

                    boolean result = false;
                    // A certificate that is not X.509 leaves the entry accepted without a chain
                    // check.
                    if (certificate instanceof X509Certificate cert) {
                        List<CertificateModel> certificateChain = GlobalCertificateProvider.get().getCertificateChain(new CertificateModel(cert));
                        for (CertificateModel certModel : certificateChain) {
                            if (certModel.isTrusted()) {
                                result = true;
                                break;
                            }
                        }
                        if (!result) {
                            return false;
                        }
                    }
                }
            }
            return true;
        } catch (IOException | SecurityException ex) {
            logger.error("", ex);
            return false;
        }
    }
}
