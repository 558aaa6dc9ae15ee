/*
 * Loads the PKCS#11 modules named in a system property on first use. It gives each slot holding an
 * initialized token a CardReader, numbered from 1 across all modules. Each reader is then
 * registered with the JCA, with SecurityOperationsProviderManager and with
 * GlobalCertificateProvider. Loading and registering run once, inside a synchronized get(), and
 * the lists stay fixed afterwards.
 */
package md.cts.pkcs11.cards;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;

import java.io.File;
import java.io.IOException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.PKCS11SecurityProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the PKCS#11 modules once and makes a CardReader for each slot holding a token. Each
 * reader gets a global id, unique across modules, and is registered under its id as a security
 * provider (JCA and SecurityOperationsProviderManager) and as a certificate provider.
 */
public final class CardReaderManager {

    private static final Logger logger = LoggerFactory.getLogger(CardReaderManager.class);
    /** PKCS#11 library paths, separated by the path separator. None by default. */
    public static final String MODULES_PROPERTY = "md.cts.pkcs11.modules";

    /**
     * Written only inside the synchronized get(), which guards against two threads loading the
     * modules twice.
     */
    private static CardReaderManager instance;

    private final List<Module> modules = new ArrayList<>();
    /**
     * LinkedHashMap keeps the order in which readers were created, so registration follows module
     * and slot order.
     */
    private final Map<Long, CardReader> readers = new LinkedHashMap<>();

    private CardReaderManager() {
    }

    /**
     * The readers are all known before any is registered, as registering reads them back through
     * get().
     */
    public static synchronized CardReaderManager get() {
        if (instance == null) {
            // Assigned before loading, so a nested get() made while registering, which the lock
            // allows on the same thread, returns this instance instead of starting again.
            instance = new CardReaderManager();
            instance.loadModules();
            instance.registerReaders();
        }
        return instance;
    }

    private void loadModules() {
        // Increases only when a reader is created. Two initialized tokens in the first module and
        // one in the second get ids 1, 2 and 3.
        long globalId = 1;
        // With the default empty string the split gives a single blank entry, which is skipped, so
        // no modules load.
        String setting = System.getProperty(MODULES_PROPERTY, "");
        // The separator is quoted so that a path separator such as ';' or ':' is always taken
        // literally, not as a regex.
        for (String path : setting.split(Pattern.quote(File.pathSeparator))) {
            if (path.isBlank()) {
                continue;
            }
            try {
                Module module = Module.getInstance(path.trim());
                // A null argument asks the module to initialize with its default settings.
                module.initialize(null);
                // The module is kept even when reading its slots fails later, so getAllModules can
                // list modules that gave no readers.
                modules.add(module);
                // True asks only for slots with a token present; empty slots never get a reader.
                for (Slot slot : module.getSlotList(true)) {
                    Token token = slot.getToken();
                    // A token never initialized (a blank card, SoftHSM's spare slot) opens no session.
                    if (!token.getTokenInfo().isTokenInitialized()) {
                        logger.info("skipping uninitialized token in slot {} of {}", slot.getSlotID(), path);
                        continue;
                    }
                    readers.put(globalId, new CardReader(globalId, token));
                    globalId++;
                }
            } catch (IOException | TokenException ex) {
                logger.error("PKCS#11 module {} not loaded", path, ex);
            }
        }
        logger.info("modules={} readers={}", modules.size(), readers.size());
    }

    private void registerReaders() {
        for (Map.Entry<Long, CardReader> entry : readers.entrySet()) {
            CardReader reader = entry.getValue();
            // The JCA ignores a provider whose name is already registered, so the name prefix and
            // the global id keep these names apart.
            Security.addProvider(reader.getPkcsProvider());
            SecurityOperationsProviderManager.registerProvider(reader.getId(),
                    new PKCS11SecurityProvider(reader.getPkcsProvider()));
            // Looked up by the global id. This is what makes the readers map have to be complete
            // before registering begins.
            GlobalCertificateProvider.get().registerProvider(CardObjectManipulation.getInstance(entry.getKey()), false);
        }
    }

    public List<Module> getAllModules() {
        // A read-only view over the live list; the list does not change once loading has finished.
        return Collections.unmodifiableList(modules);
    }

    /** Null for an unknown id. */
    public CardReader getSlotByGlobalId(Long globalId) {
        return readers.get(globalId);
    }
}
