/*
 * Ties one token slot to its own IAIK PKCS#11 provider, named by an id made from the global id.
 * The constructor is package-private, so only code in this package, such as the manager, can
 * create readers.
 */
package md.cts.pkcs11.cards;

import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One slot holding a token, with the security provider for that token. The id names the reader
 * in the provider registries and is also the provider's name.
 */
public final class CardReader {

    private static final Logger logger = LoggerFactory.getLogger(CardReader.class);

    private final String id;
    private final IAIKPkcs11 pkcsProvider;

    CardReader(Long globalId, Token token) {
        // Global id 3 gives the id "PKCS11-3". Since the provider carries this same name, the id
        // is the key used in the provider registries.
        this.id = "PKCS11-" + globalId;
        this.pkcsProvider = new IAIKPkcs11(id, token);
        logger.info("new CardReader id={} slot={}", id, token.getSlot().getSlotID());
    }

    public String getId() {
        return id;
    }

    public IAIKPkcs11 getPkcsProvider() {
        return pkcsProvider;
    }
}
