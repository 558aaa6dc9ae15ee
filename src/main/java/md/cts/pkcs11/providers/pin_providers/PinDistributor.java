package md.cts.pkcs11.providers.pin_providers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This component is responsible with pin distribution in a PKCS#11 session.
 * Multiple Cryptoki sessions can be active at the same time because Cryptoki
 * supports multiple applications accessing the same tokens simultaneously.
 */
public final class PinDistributor {

    private static final Logger logger = LoggerFactory.getLogger(PinDistributor.class);
    /**
     * Synchronized, so logins on different sessions can store and read PINs at the same time. The
     * array reference is stored as given.
     */
    private static final Map<String, char[]> sessionPins = Collections.synchronizedMap(new HashMap<>());

    private PinDistributor() {
    }

    public static void clearPinSession(String sessionId) {
        logger.info("clearPinSession={}", sessionId);
        sessionPins.remove(sessionId);
    }

    public static void setPinForSession(String sessionId, char[] pin) {
        logger.info("setPinForSession={}", sessionId);
        sessionPins.put(sessionId, pin);
    }

    /**
     * Returns null if no PIN was set for the session or after clearPinSession.
     */
    public static char[] getPinForSesssion(String sessionId) {
        logger.info("getPinForSesssion={}", sessionId);
        return sessionPins.get(sessionId);
    }

}
