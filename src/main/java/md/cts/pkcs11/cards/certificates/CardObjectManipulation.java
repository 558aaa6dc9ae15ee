/*
 * Keeps one certificate provider per slot global id in a static map, so every getInstance call for
 * the same slot returns the same instance and its cached certificate list until closeCardReader
 * drops the entry. refreshCertificates replaces that list with what TokenSes reads from the slot,
 * and wraps PIN and cast failures in OperationFailedException, whose message becomes a translation
 * key. getCertificates and getPKCS11Certificates only read the cached list, so they return empty
 * results until a refresh has succeeded. getId looks up the slot's reader through
 * CardReaderManager on each call.
 */
package md.cts.pkcs11.cards.certificates;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import md.cts.cryptography.providers.CertificateProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.TokenSes;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.CardReaderManager;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.util.ByteArrayWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CardObjectManipulation implements CertificateProvider {

    private static final Logger logger = LoggerFactory.getLogger(CardObjectManipulation.class);
    /**
     * An entry stays here until closeCardReader removes it; after that, getInstance builds a fresh
     * instance with an empty list.
     */
    private static final Map<Long, CardObjectManipulation> instances = new HashMap<>();

    private final Long slotGlobalId;
    /**
     * Replaced as a whole on each successful refresh, and never modified in place; a failed
     * refresh keeps the previous list.
     */
    private List<CertificateFull> certFullList;

    private CardObjectManipulation(Long slotGlobalId) {
        this.certFullList = new ArrayList<>();
        this.slotGlobalId = slotGlobalId;
    }

    public static CardObjectManipulation getInstance(Long slotGlobalId) {
        if (!instances.containsKey(slotGlobalId)) {
            CardObjectManipulation com = new CardObjectManipulation(slotGlobalId);
            instances.put(slotGlobalId, com);
        }
        return instances.get(slotGlobalId);
    }

    public static void closeCardReader(Long slotGlobalId) {
        instances.remove(slotGlobalId);
    }

    @Override
    public String getId() {
        CardReader cardReader = CardReaderManager.get().getSlotByGlobalId(this.slotGlobalId);
        return cardReader.getId();
    }

    @Override
    public void refreshCertificates() throws OperationFailedException {
        logger.info("Refreshing list of certificates");
        try {
            this.certFullList = TokenSes.refreshCertificates(this.slotGlobalId);
            logger.info("found:{}", this.certFullList.size());
        } catch (InvalidPinException ex) {
            logger.error("", ex);
            throw new OperationFailedException(ex);
        } catch (ClassCastException ex) {
            logger.error("", ex);
            throw new OperationFailedException(ex);
        }

    }

    @Override
    public Collection<CertificateModel> getCertificates(boolean privateKeyExists) {
        // A HashSet, so models that are equal under CertificateModel equality collapse into one.
        // Entries holding only key objects are skipped, and each model id is the ByteArrayWrapper
        // string of the raw PKCS#11 id bytes.
        Collection<CertificateModel> certificates = new HashSet<>();
        for (CertificateFull cert : this.certFullList) {
            if (cert.hasCert()) {
                ByteArrayWrapper baw = new ByteArrayWrapper(cert.getId());
                CertificateModel certResult = new CertificateModel(baw.toString(), cert.getLabel(), this.getId(), cert.getCert(), true);
                certificates.add(certResult);
            }
        }
        return certificates;
    }

    public List<CertificateFull> getPKCS11Certificates() {
        logger.info("getPKCS11Certificates() count={}", this.certFullList.size());
        // Returns the cached list object itself, which the next refresh replaces.
        return this.certFullList;
    }

}
