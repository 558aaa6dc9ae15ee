/*
 * Starts the test token and follows its one signer certificate through three layers: the raw
 * listing from CardObjectManipulation, the global provider with its policy and trust filters, and
 * the reader's security-operation provider. A login manager is set before getPrivateKey, and
 * afterwards the given PIN must be stored under the session name passed to PKCS11PinProvider.
 */
package md.cts.pkcs11.cards;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.PrivateKey;
import java.util.Collection;
import java.util.List;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;
import md.cts.pkcs11.providers.pin_providers.PKCS11PinProvider;
import md.cts.pkcs11.providers.pin_providers.PinDistributor;
import md.cts.testsupport.SoftHsmToken;
import md.cts.testsupport.TokenPki;

import org.junit.jupiter.api.Test;

/** The token's certificates as CardReaderManager registers them. */
class CardReaderManagerTest {

    @Test
    void listsTheTokenCertificates() throws Exception {
        TokenPki.start(false);
        CardReader reader = TokenPki.reader();

        // The raw token listing must hold exactly one certificate, with the signer's label, the
        // token's id for it and the reader's id as its provider.
        Collection<CertificateModel> onToken = CardObjectManipulation.getInstance(1L).getCertificates(true);
        assertEquals(1, onToken.size());
        CertificateModel listed = onToken.iterator().next();
        assertEquals(TokenPki.SIGNER_LABEL, listed.getLabel());
        assertEquals("01020304", listed.getCertificateId());
        assertEquals(reader.getId(), listed.getProviderId());

        // through the policy and trust filters, with the test trust store
        List<CertificateModel> all = GlobalCertificateProvider.get().getCertificates(true);
        // Equal to the raw listing: the filters drop nothing and no other provider adds anything.
        assertEquals(List.of(listed), all);
        assertTrue(all.get(0).isTrusted());

        // the reader's key operations, its private key found after a login with the given PIN
        SecurityOperationProvider operations = SecurityOperationsProviderManager.getProvider(reader.getId());
        // The operations provider holds the reader's own PKCS#11 provider object, so the login
        // manager set on the next line is the one its key lookup uses.
        assertSame(reader.getPkcsProvider(), operations.getProvider());
        reader.getPkcsProvider().setLoginManager(new PKCS11PinProvider(SoftHsmToken.USER_PIN.toCharArray(), "reader", null));
        PrivateKey key = operations.getPrivateKey(TokenPki.SIGNER_LABEL);
        assertNotNull(key);
        assertEquals("RSA", key.getAlgorithm());
        // After the login, the PIN is filed under "reader", the name given to PKCS11PinProvider.
        assertArrayEquals(SoftHsmToken.USER_PIN.toCharArray(), PinDistributor.getPinForSesssion("reader"));
    }
}
