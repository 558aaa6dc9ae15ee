/*
 * Reads the objects on a card reader's token and groups keys and X.509 certificates that share the
 * same ID into CertificateFull entries. refreshCertificates resolves the reader from a global slot
 * id, opens a session, walks the objects one at a time and closes the session in a finally block
 * through closeSession. The method is synchronized, so only one enumeration runs at a time across
 * all slots.
 */
package md.cts.pkcs11;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.CardReaderManager;
import md.cts.pkcs11.cards.certificates.CertificateFull;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.cards.exceptions.SessionInitializationException;
import md.cts.pkcs11.util.ByteArrayWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TokenSes {

    private static final Logger logger = LoggerFactory.getLogger(TokenSes.class);

    /* opens a session through the token manager */
    private static Session openSession(CardReader cardReader) throws SessionInitializationException {
        Session session;
        try {
            // The session must be closed
            session = cardReader.getPkcsProvider().getTokenManager().getSession(false);
        } catch (final Exception exception) {
            throw new SessionInitializationException(exception);
        }

        logger.info("Session initialized");
        return session;
    }

    /**
     * Closes the session, then has the token manager close and dispose of it; a TokenException is
     * only logged, so a failure here cannot replace the result or exception of
     * refreshCertificates.
     */
    private static void closeSession(CardReader cardReader, Session session) {
        if (session != null) {
            try {
                session.closeSession();
                cardReader.getPkcsProvider().getTokenManager().closeSession(session);
                cardReader.getPkcsProvider().getTokenManager().disposeSession(session);
            } catch (TokenException ex) {
                logger.warn("closeSession", ex);
            }
        }
    }

    public synchronized static List<CertificateFull> refreshCertificates(
            Long slotId) throws OperationFailedException, InvalidPinException {

        CardReader cardReader = CardReaderManager.get().getSlotByGlobalId(slotId);
        // An unknown slot gives an empty list rather than an error.
        if (cardReader == null) {
            return new ArrayList<>();
        }
        // Counts failed findObjects calls across the whole walk, not per object: the sixth failure
        // throws.
        int nrRetries = 5;
        Session session;
        try {
            session = openSession(cardReader);
        } catch (SessionInitializationException e) {
            throw new OperationFailedException(e);
        }

        Map<ByteArrayWrapper, CertificateFull> certs = new HashMap<>();

        iaik.pkcs.pkcs11.objects.Object[] handles;
        try {
            try {
                // No template is given, so the search is not narrowed by attributes; filtering by
                // type happens below.
                session.findObjectsInit(null);
            } catch (TokenException tr) {
                throw new OperationFailedException(tr);
            }

            while (true) {
                try {
                    // Fetches one object per call; an empty array marks the end of the search.
                    handles = session.findObjects(1);
                } catch (TokenException tr) {
                    if (nrRetries > 0) {
                        nrRetries--;
                        continue;
                    } else {
                        throw new OperationFailedException(tr);
                    }
                }

                if (handles.length == 0) {
                    try {
                        // Everything needed has already been collected, so a failure to end the
                        // search is only logged.
                        session.findObjectsFinal();
                    } catch (TokenException e) {
                        logger.info("", e);
                    }
                    break;
                }
                iaik.pkcs.pkcs11.objects.Object obj = handles[0];

                ByteArrayWrapper baw;
                // Raw byte arrays hash by identity, so the ID is wrapped before it is used as a
                // map key; the grouping relies on the wrapper comparing contents.
                if (obj instanceof Key key) {
                    baw = new ByteArrayWrapper(key.getId());
                } else  if (obj instanceof X509PublicKeyCertificate cert) {
                    baw = new ByteArrayWrapper(cert.getId());
                } else {
                    // Objects that are neither keys nor X.509 public-key certificates are skipped.
                    continue;
                }

                // The first object seen for an ID, whether key or certificate, creates the entry;
                // later objects with the same ID are added to it.
                CertificateFull fullCertificate = certs.get(baw);

                if (fullCertificate == null) {
                    fullCertificate = new CertificateFull(obj);
                } else {
                    fullCertificate.addObject(obj);
                }
                certs.put(baw, fullCertificate);
            }
        } finally {
            closeSession(cardReader, session);
        }
        // Values come out in HashMap order, so the order of the list is not defined.
        return new ArrayList<>(certs.values());
    }
}
