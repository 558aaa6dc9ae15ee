/*
 * Runs MSCSPSecurityProvider over a stub SunMSCAPI that serves a PKCS#12 file as the Windows
 * store. It then signs and verifies a PDF through that provider. The p12 path, its password and
 * the TSA URL reach the code through system properties, which are set before the stub is
 * installed.
 */
package md.cts.cryptography.providers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.Collection;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfInputModel;
import md.cts.pkcs11.providers.workers.SignPDFWorker;
import md.cts.pkcs11.providers.workers.VerifyPDFWorker;
import md.cts.testsupport.TestPdfs;
import md.cts.testsupport.TrustedPki;

import org.junit.jupiter.api.Test;

import stubs.mscapi.SunMSCAPI;
import stubs.pki.PkiServer;
import stubs.pki.TestPki;

class MSCSPSecurityProviderTest {

    @Test
    void listsTheWindowsStoreAndSignsAPdfWithItsKey() throws Exception {
        Path dir = Files.createTempDirectory("mscapi");
        PkiServer server = TrustedPki.serve(dir.resolve("pki"));
        TestPki pki = server.pki();
        Path p12 = dir.resolve("my.p12");
        // The signer's key and certificate become the only entry, so one certificate is expected
        // with and without the private-key filter.
        pki.writeP12(pki.signer, p12);
        System.setProperty("stubs.mscapi.pkcs12", p12.toString());
        System.setProperty("stubs.mscapi.password", TestPki.P12_PASSWORD);
        System.setProperty("cargo.iso.tsa.url", server.tsaUrl());
        // Security.addProvider appends the provider at the lowest preference, and returns -1
        // without adding it when one of the same name is already installed.
        Security.addProvider(new SunMSCAPI());

        MSCSPSecurityProvider provider = new MSCSPSecurityProvider();
        // Reads the store; the getCertificates calls below return what this refresh found.
        provider.refreshCertificates();
        Collection<CertificateModel> withKeys = provider.getCertificates(true);
        assertEquals(1, withKeys.size());
        CertificateModel model = withKeys.iterator().next();
        assertEquals(pki.signer.cert(), model.getCertificate());
        assertEquals("MSCSP", model.getProviderId());
        assertEquals(1, provider.getCertificates(false).size());

        // as the program joins it: operations under the certificate's provider id, certificates listed globally
        SecurityOperationsProviderManager.registerProvider(model.getProviderId(), provider);
        GlobalCertificateProvider.get().registerProvider(provider, false);
        SignPdfInputModel input = new SignPdfInputModel();
        input.setCertificate(model);
        input.setOriginalFile(TestPdfs.create(dir.resolve("in.pdf"), 1, false).toString());
        input.setSignedFile(dir.resolve("signed.pdf").toString());
        // Calls call() directly, so signing runs on this thread and any failure surfaces here as
        // an exception.
        new SignPDFWorker(input, false, true).call();

        VerifyPdfInputModel check = new VerifyPdfInputModel();
        check.setSignedFile(input.getSignedFile());
        // The file written by the signing worker must verify as valid.
        assertTrue(new VerifyPDFWorker(check).call().isValid());
    }
}
