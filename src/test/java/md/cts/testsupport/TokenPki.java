/*
 * Sets up once per test JVM the served test PKI as trust and the SoftHSM token holding the PKI's
 * signer, then reaches the token the way the program does, through CardReaderManager. start must
 * keep its order: the token is created before any module is loaded, the signer is written through
 * SoftHsmToken before the program's module is chosen, and the modules property is set before
 * CardReaderManager.get() reads it. reader() and signer() depend on the reader that start stores.
 */
package md.cts.testsupport;

import java.nio.file.Files;
import java.security.KeyPair;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.CardReaderManager;

import stubs.pki.PkiServer;
import stubs.pki.TestPki;

/**
 * Once per test JVM (surefire forks one per test class): the served test PKI as trust, and the
 * SoftHSM token holding the PKI's signer (key pair and certificate, CKA_ID SIGNER_ID, label
 * SIGNER_LABEL), loaded through CardReaderManager as the program does.
 */
public final class TokenPki {

    /**
     * CKA_ID shared by the signer's private key, public key and certificate on the token.
     */
    public static final byte[] SIGNER_ID = {0x01, 0x02, 0x03, 0x04};
    public static final String SIGNER_LABEL = "signer";

    /**
     * Null until the first start; every later call returns this server and ignores its
     * viaSlotFilter argument, so the first caller in the JVM picks the module.
     */
    private static PkiServer server;
    private static CardReader reader;

    private TokenPki() { }

    /**
     * Starts everything on the first call. With viaSlotFilter the token is reached through the
     * slot filter module (for code that scans every token of a module), else SoftHSM is loaded directly.
     */
    public static synchronized PkiServer start(boolean viaSlotFilter) throws Exception {
        if (server == null) {
            SoftHsmToken.init();
            server = TrustedPki.serve(Files.createTempDirectory("pki"));
            TestPki.Issued signer = server.pki().signer;
            SoftHsmToken.put(new KeyPair(signer.cert().getPublicKey(), signer.key()), signer.cert(), SIGNER_ID, SIGNER_LABEL);
            String module = viaSlotFilter ? SoftHsmToken.slotFilterModule() : SoftHsmToken.modulePath();
            System.setProperty(CardReaderManager.MODULES_PROPERTY, module);
            reader = CardReaderManager.get().getSlotByGlobalId(1L);
        }
        return server;
    }

    /** The reader of the test token. */
    public static CardReader reader() {
        return reader;
    }

    /** The signer's certificate model as the program lists it from the token. */
    public static CertificateModel signer() {
        // Takes the first certificate listed for the reader whose label is SIGNER_LABEL, and
        // throws when none matches.
        for (CertificateModel model : GlobalCertificateProvider.get().getCertificatesForProvider(reader.getId(), true)) {
            if (SIGNER_LABEL.equals(model.getLabel())) {
                return model;
            }
        }
        throw new IllegalStateException("signer not listed on the token");
    }
}
