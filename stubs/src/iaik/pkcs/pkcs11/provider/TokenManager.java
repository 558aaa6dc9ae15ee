// Stand-in for IAIK's iaik.pkcs.pkcs11.provider.TokenManager (IAIK's PKCS#11 provider can't be had): sessions, login and key store of one token, over the PKCS#11 wrapper.
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.State;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a pool of sessions of one token. getSession hands out an idle session or opens a new one;
 * closeSession gives it back to the pool; disposeSession forgets it (for a session its user closed
 * itself). A PKCS#11 login holds for every session of the token until the last one is closed or
 * the user logs out.
 */
public class TokenManager {

    private static final Logger logger = LoggerFactory.getLogger(TokenManager.class);

    private final IAIKPkcs11 provider;
    private final Token token;
    /** Every session this manager opened and has not forgotten, with its read-write flag. */
    private final Map<Session, Boolean> sessions = new IdentityHashMap<>();
    private final List<Session> idle = new ArrayList<>();
    private TokenKeyStore keyStore;

    TokenManager(IAIKPkcs11 provider, Token token) {
        this.provider = provider;
        this.token = token;
    }

    public Token getToken() {
        return token;
    }

    public synchronized TokenKeyStore getKeyStore() {
        if (keyStore == null) {
            keyStore = new TokenKeyStore(this, provider);
        }
        return keyStore;
    }

    public synchronized Session getSession(boolean readWrite) throws TokenException {
        for (Session session : idle) {
            if (!readWrite || sessions.get(session)) {
                idle.remove(session);
                return session;
            }
        }
        Session session = token.openSession(Token.SessionType.SERIAL_SESSION, readWrite, null, null);
        sessions.put(session, readWrite);
        return session;
    }

    /** Gives a session back to the pool. */
    public synchronized void closeSession(Session session) {
        if (sessions.containsKey(session) && !idle.contains(session)) {
            idle.add(session);
        }
    }

    /** Forgets a session without closing it. */
    public synchronized void disposeSession(Session session) {
        sessions.remove(session);
        idle.remove(session);
    }

    /** Closes every session of the pool, idle or handed out; this also ends a login. */
    public synchronized void closeSessions() {
        for (Session session : sessions.keySet()) {
            close(session);
        }
        sessions.clear();
        idle.clear();
    }

    /** Closes the idle sessions, after logging the user out when logout is true. */
    public synchronized void clearSessionPool(boolean logout) {
        if (logout && !sessions.isEmpty()) {
            Session session = sessions.keySet().iterator().next();
            try {
                if (isLoggedIn(session)) {
                    LoginManager loginManager = provider.getLoginManager();
                    if (loginManager != null) {
                        loginManager.logout(this, session);
                    } else {
                        session.logout();
                    }
                }
            } catch (Exception ex) {
                logger.warn("logout", ex);
            }
        }
        for (Session session : idle) {
            close(session);
            sessions.remove(session);
        }
        idle.clear();
    }

    private static void close(Session session) {
        try {
            session.closeSession();
        } catch (TokenException ex) {
            logger.debug("closeSession", ex);
        }
    }

    static boolean isLoggedIn(Session session) throws TokenException {
        State state = session.getSessionInfo().getState();
        return State.RO_USER_FUNCTIONS.equals(state) || State.RW_USER_FUNCTIONS.equals(state);
    }

    /** Asks the installed LoginManager for a user login when the token needs one. */
    void login(Session session) throws TokenException, IAIKPkcs11AuthenticationException {
        if (isLoggedIn(session) || !token.getTokenInfo().isLoginRequired()) {
            return;
        }
        LoginManager loginManager = provider.getLoginManager();
        if (loginManager == null) {
            throw new IAIKPkcs11AuthenticationException("The token needs a login and no LoginManager is set");
        }
        loginManager.loginUser(this, session, null);
        if (!isLoggedIn(session)) {
            throw new IAIKPkcs11AuthenticationException("Token login failed");
        }
    }

    /** All objects matching the template (null matches every object). */
    static List<iaik.pkcs.pkcs11.objects.Object> find(Session session, iaik.pkcs.pkcs11.objects.Object template)
            throws TokenException {
        List<iaik.pkcs.pkcs11.objects.Object> found = new ArrayList<>();
        session.findObjectsInit(template);
        try {
            iaik.pkcs.pkcs11.objects.Object[] batch;
            while ((batch = session.findObjects(16)).length > 0) {
                found.addAll(Arrays.asList(batch));
            }
        } finally {
            session.findObjectsFinal();
        }
        return found;
    }

    /**
     * One CKM_RSA_PKCS operation with the token private key of that CKA_ID: sign (the input is a
     * DigestInfo) or decrypt. Logs in first when needed.
     */
    byte[] rsaPkcs(byte[] keyId, byte[] input, boolean sign) throws TokenException, IAIKPkcs11AuthenticationException {
        Session session = getSession(false);
        try {
            login(session);
            PrivateKey template = new PrivateKey();
            template.getId().setByteArrayValue(keyId);
            List<iaik.pkcs.pkcs11.objects.Object> keys = find(session, template);
            if (keys.isEmpty()) {
                throw new TokenException("The private key is no longer on the token");
            }
            PrivateKey key = (PrivateKey) keys.get(0);
            Mechanism mechanism = new Mechanism(PKCS11Constants.CKM_RSA_PKCS);
            if (sign) {
                session.signInit(mechanism, key);
                return session.sign(input);
            }
            session.decryptInit(mechanism, key);
            byte[] out = new byte[input.length];
            return Arrays.copyOf(out, session.decrypt(input, 0, input.length, out, 0, out.length));
        } finally {
            closeSession(session);
        }
    }
}
