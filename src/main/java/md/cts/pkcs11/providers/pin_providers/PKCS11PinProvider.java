/*
 * A login manager that the IAIK PKCS#11 provider calls to log the user into a token session.
 * loginUser first tries the PIN passed by the provider, then the PIN kept from earlier. Only after
 * both fail does it open EnterPinDialog, retrying until login succeeds, the PIN locks or the user
 * cancels. Each successful PIN is stored with PinDistributor under this instance's session id. A
 * lock or a cancel is recorded as failureKey, which the static failure method reads through the
 * provider's login manager to choose the error it reports.
 */
package md.cts.pkcs11.providers.pin_providers;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException;
import iaik.pkcs.pkcs11.provider.LoginManager;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.Provider;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import md.cts.pkcs11.cards.exceptions.ErrorKeys;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PKCS11PinProvider extends LoginManager {

    private static final Logger logger = LoggerFactory.getLogger(PKCS11PinProvider.class);

    public static final String PIN_LOCKED_KEY = "exception.general.pin_locked";
    public static final String PIN_CANCELLED_KEY = "exception.general.pin_cancelled";

    /**
     * Set during loginUser and read by failure, possibly from another thread, hence volatile.
     */
    private volatile String failureKey;

    private final String sessionId;
    private final String requester;
    /**
     * The PIN to reuse at the next login. Each typed PIN replaces it, and it is set to null after
     * a wrong or cancelled entry so that it is not tried again.
     */
    private char[] pincode;

    public PKCS11PinProvider(char[] pin, String sessionId, String requester) {
        this.pincode = pin;
        this.sessionId = sessionId;
        this.requester = requester;
        logger.info("new PKCS11PinProvider() {}", sessionId);
    }

    @Override
    public void loginUser(TokenManager tokenManager, Session session, char[] pin) {
        logger.info("loginUser() {}", sessionId);

        if (tokenManager == null) {
            logger.error("tokenManager is null");
            return;
        }
        if (session == null) {
            logger.error("session is null");
            return;
        }
        // A cancel is final for this instance: failureKey stays set, and every later call returns
        // without logging in or prompting.
        if (PIN_CANCELLED_KEY.equals(this.failureKey)) {
            logger.info("PIN entry was cancelled; not asking again");
            return;
        }

        // Clears a lock recorded by an earlier call, so that the token is checked afresh.
        failureKey = null;

        boolean loggedIn = false;
        LoginOutcome outcome = null;
        // For example, a wrong PIN from the provider gives INCORRECT and then pincode is tried. If
        // the provider's PIN gave LOCKED, pincode is skipped.
        if (pin != null) {
            logger.info("session.login with pin");
            outcome = tryLogin(session, pin);
            loggedIn = (outcome == LoginOutcome.OK);
        }

        if (pincode != null && !loggedIn && outcome != LoginOutcome.LOCKED) {
            logger.info("session.login with pincode");
            outcome = tryLogin(session, pincode);
            loggedIn = (outcome == LoginOutcome.OK);
        }

        // outcome is still null when neither PIN existed, so the token's locked flag alone decides
        // whether to prompt.
        if (!loggedIn && (outcome == LoginOutcome.LOCKED || isPinLocked(tokenManager))) {
            logger.warn("The user PIN of the token is blocked");
            failureKey = PIN_LOCKED_KEY;
        } else if (!loggedIn) {
            EnterPinDialog pinProvider = new EnterPinDialog(requester);
            String error = null;
            try {
                // Each round shows the last-attempt warning when the token reports a final try,
                // and from the second round on it shows the incorrect-PIN message. A FAILED
                // outcome also reaches that message and a new prompt.
                while (!loggedIn) {
                    try {
                        pincode = pinProvider.getNextPin(isPinFinalTry(tokenManager), error);
                    } catch (NoMoreAttemptsException ex) {
                        logger.info("PIN entry cancelled");
                        pincode = null;
                        failureKey = PIN_CANCELLED_KEY;
                        break;
                    }
                    outcome = tryLogin(session, pincode);
                    if (outcome == LoginOutcome.OK) {
                        loggedIn = true;
                        break;
                    }

                    pincode = null;
                    if (outcome == LoginOutcome.LOCKED || isPinLocked(tokenManager)) {
                        logger.warn("The user PIN of the token got blocked");
                        failureKey = PIN_LOCKED_KEY;
                        break;
                    }
                    error = text("changepin.error_msg.incorrect_pin");
                }
            } finally {
                // Runs on every exit from the loop, including an exception thrown from the dialog.
                pinProvider.dispose();
            }
        }

        // A failed login is not thrown; callers learn the cause through getFailureKey.
        logger.info("LoginManager isLoggedIn={}", loggedIn);
    }

    public String getFailureKey() {
        return failureKey;
    }

    /**
     * Picks the cause to report in this order: the login manager's failureKey; then ex itself, if
     * it is an OperationFailedException with a key other than unknown_problem; otherwise a key
     * that ErrorKeys maps from ex.
     */
    public static OperationFailedException failure(Provider provider, Exception ex) {
        // If a PIN dialog was cancelled or the token's user PIN got blocked, that is the
        // actionable cause: report it rather than letting it be masked by secondary errors.
        if (provider instanceof IAIKPkcs11 pkcs11Provider
                && pkcs11Provider.getLoginManager() instanceof PKCS11PinProvider manager) {
            if (manager.getFailureKey() != null) {
                return new OperationFailedException(manager.getFailureKey(), ex);
            }
        }
        if (ex instanceof OperationFailedException operationFailure
                && !"exception.general.unknown_problem".equals(ex.getMessage())) {
            return operationFailure;
        }
        return new OperationFailedException(ErrorKeys.forCause(ex), ex);
    }

    /**
     * OK also covers a session that is already logged in.
     */
    enum LoginOutcome { OK, INCORRECT, LOCKED, FAILED }

    private LoginOutcome tryLogin(Session session, char[] code) {
        try {
            session.login(Session.UserType.USER, code);
            // The PIN is stored only after a real login; the already-logged-in case reaches OK
            // through classify without storing it. PinDistributor keeps this same array.
            PinDistributor.setPinForSession(sessionId, code);
            return LoginOutcome.OK;
        } catch (TokenException ex) {
            LoginOutcome outcome = classify(ex);
            if (outcome == LoginOutcome.FAILED) {
                logger.error("Login failed", ex);
            } else {
                logger.warn("Login failed: {}", outcome);
            }
            return outcome;
        }
    }

    /**
     * Follows at most 8 links: a TokenException's encapsulated exception when it has one,
     * otherwise getCause. Each link is matched first by its PKCS#11 error code and then by text in
     * its message. For example, a TokenException wrapping a PKCS11Exception with CKR_PIN_LOCKED
     * gives LOCKED at the second link. Anything left unmatched is FAILED.
     */
    static LoginOutcome classify(TokenException ex) {
        Exception e = ex;
        for (int depth = 0; e != null && depth < 8; depth++) {
            if (e instanceof PKCS11Exception pkcs11Exception) {
                long code = pkcs11Exception.getErrorCode();
                if (code == PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN) {
                    return LoginOutcome.OK;
                }
                if (code == PKCS11Constants.CKR_PIN_LOCKED) {
                    return LoginOutcome.LOCKED;
                }
                if (code == PKCS11Constants.CKR_PIN_INCORRECT
                        || code == PKCS11Constants.CKR_PIN_INVALID
                        || code == PKCS11Constants.CKR_PIN_LEN_RANGE) {
                    return LoginOutcome.INCORRECT;
                }
            }
            String message = e.getMessage();
            if (message != null) {
                if (message.contains("CKR_USER_ALREADY_LOGGED_IN")) {
                    return LoginOutcome.OK;
                }
                if (message.contains("CKR_PIN_LOCKED")) {
                    return LoginOutcome.LOCKED;
                }
                if (message.contains("CKR_PIN_INCORRECT")
                        || message.contains("CKR_PIN_INVALID")
                        || message.contains("CKR_PIN_LEN_RANGE")) {
                    return LoginOutcome.INCORRECT;
                }
            }
            if (e instanceof TokenException tokenException && tokenException.getEncapsulatedException() != null) {
                e = tokenException.getEncapsulatedException();
            } else {
                e = (e.getCause() instanceof Exception cause) ? cause : null;
            }
        }
        return LoginOutcome.FAILED;
    }

    /**
     * Any failure to read the token info counts as not locked, so the caller goes on to the
     * prompt.
     */
    private static boolean isPinLocked(TokenManager tokenManager) {
        try {
            return tokenManager.getToken().getTokenInfo().isUserPinLocked();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Any failure to read the token info leaves the last-attempt warning off.
     */
    private static boolean isPinFinalTry(TokenManager tokenManager) {
        try {
            return tokenManager.getToken().getTokenInfo().isUserPinFinalTry();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * A missing key is shown as the key text itself.
     */
    private static String text(String key) {
        try {
            return ResourceBundle.getBundle("translations").getString(key);
        } catch (MissingResourceException ex) {
            return key;
        }
    }

    @Override
    public void loginSO(TokenManager tokenManager, Session session, char[] pin) throws IAIKPkcs11AuthenticationException {
        logger.info("loginSO() {}", sessionId);
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Only user login is handled; a security-officer login throws.
     */
    @Override
    public void login(TokenManager tokenManager, Session session, boolean securityOfficer, char[] pin) throws IAIKPkcs11AuthenticationException {
        logger.info("login() {}", sessionId);
        if (securityOfficer) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
        loginUser(tokenManager, session, pin);
    }

    @Override
    public void setUserPIN(TokenManager tokenManager, Session session, char[] pin, char[] newPin) {
        logger.info("setUserPIN() {}", sessionId);
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * A logout error is logged and not thrown.
     */
    @Override
    public void logout(TokenManager tokenManager, Session session) {
        if (session != null) {
            try {
                session.logout();
            } catch (TokenException tokenException) {
                logger.error("", tokenException);
            }
        }
    }

}
