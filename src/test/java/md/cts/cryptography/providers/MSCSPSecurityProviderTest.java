package md.cts.cryptography.providers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.util.Collection;

import md.cts.moldsign.transferobjects.models.CertificateModel;

import org.junit.jupiter.api.Test;

import stubs.mscapi.SunMSCAPI;
import stubs.pki.TestPki;

class MSCSPSecurityProviderTest {

    @Test
    void listsTheWindowsStoreAndGivesItsKey() throws Exception {
        Path dir = Files.createTempDirectory("mscapi");
        TestPki pki = TestPki.create(dir);
        Path p12 = dir.resolve("my.p12");
        pki.writeP12(pki.signer, p12);
        System.setProperty("stubs.mscapi.pkcs12", p12.toString());
        System.setProperty("stubs.mscapi.password", TestPki.P12_PASSWORD);
        Security.addProvider(new SunMSCAPI());

        MSCSPSecurityProvider provider = new MSCSPSecurityProvider();
        provider.refreshCertificates();
        Collection<CertificateModel> withKeys = provider.getCertificates(true);
        assertEquals(1, withKeys.size());
        CertificateModel model = withKeys.iterator().next();
        assertEquals(pki.signer.cert(), model.getCertificate());
        assertEquals("MSCSP", model.getProviderId());
        assertEquals(1, provider.getCertificates(false).size());

        PrivateKey key = provider.getPrivateKey(model.getLabel());
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(new byte[] {1, 2, 3});
        byte[] value = signature.sign();
        signature.initVerify(pki.signer.cert());
        signature.update(new byte[] {1, 2, 3});
        assertTrue(signature.verify(value));
    }
}
