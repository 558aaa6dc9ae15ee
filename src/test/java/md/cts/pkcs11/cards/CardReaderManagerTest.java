package md.cts.pkcs11.cards;

import static org.junit.jupiter.api.Assertions.assertEquals;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.testsupport.TokenPki;

import org.junit.jupiter.api.Test;

class CardReaderManagerTest {

    @Test
    void listsTheTokenCertificates() throws Exception {
        TokenPki.start(false);
        CertificateModel signer = TokenPki.signer();
        assertEquals(TokenPki.reader().getId(), signer.getProviderId());
    }
}
