/*
 * Drives token login through PKCS11PinProvider as the provider's LoginManager and answers the real
 * EnterPinDialog by finding its components. An AWT listener, installed once, queues every dialog
 * as it is shown; tests take dialogs from that queue, and a test that expects no dialog checks
 * that the queue is empty. Key requests run on their own thread through privateKey, because the
 * dialog blocks its caller, and every test closes the token's sessions afterwards so that the next
 * test must log in again. Expected failures are read as message keys through
 * PKCS11PinProvider.failure and getFailureKey, and classify is checked against PKCS#11 result
 * codes.
 */
package md.cts.pkcs11.providers.pin_providers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.security.PrivateKey;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.pin_providers.PKCS11PinProvider.LoginOutcome;
import md.cts.testsupport.SoftHsmToken;
import md.cts.testsupport.TokenPki;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Token login through the provider's LoginManager (the given PIN is CardReaderManagerTest's case), the PIN
 * dialog driven through its own components (needs a display, e.g. Xvfb).
 */
class PKCS11PinProviderTest {

    /**
     * Buttons and the error label are found by their translated text, so lookups follow whatever
     * bundle is loaded.
     */
    private static final ResourceBundle TEXT = ResourceBundle.getBundle("translations");
    /** Every showing of a PIN dialog, as AWT reports it. */
    private static final BlockingQueue<EnterPinDialog> SHOWN = new LinkedBlockingQueue<>();

    private static IAIKPkcs11 provider;
    private static SecurityOperationProvider operations;

    @BeforeAll
    static void start() throws Exception {
        TokenPki.start(false);
        provider = TokenPki.reader().getPkcsProvider();
        operations = SecurityOperationsProviderManager.getProvider(TokenPki.reader().getId());
        Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
            // COMPONENT_SHOWN fires on every showing, so a dialog shown again after a wrong PIN is
            // queued a second time as the same object.
            if (e.getID() == ComponentEvent.COMPONENT_SHOWN && e.getSource() instanceof EnterPinDialog dialog) {
                SHOWN.add(dialog);
            }
        }, AWTEvent.COMPONENT_EVENT_MASK);
    }

    @AfterEach
    void logOut() {
        // Without this, the logged-in session would carry over and the next test's key lookup
        // would never reach its LoginManager.
        provider.getTokenManager().closeSessions();
    }

    @Test
    void wrongPinThenDialogUntilRight() throws Exception {
        // A wrong given PIN: the first dialog must come up without the incorrect-PIN message,
        // which only appears after a PIN typed into the dialog fails.
        provider.setLoginManager(new PKCS11PinProvider("000000".toCharArray(), "retry", "Test requester"));
        FutureTask<PrivateKey> key = privateKey();

        EnterPinDialog dialog = nextDialog();
        assertFalse(errorShown(dialog));
        answer(dialog, "111111", "btn.ok");
        // The same dialog object is shown again, now with the error message visible.
        assertSame(dialog, nextDialog());
        assertTrue(errorShown(dialog));
        answer(dialog, SoftHsmToken.USER_PIN, "btn.ok");

        assertNotNull(key.get(30, TimeUnit.SECONDS));
        assertArrayEquals(SoftHsmToken.USER_PIN.toCharArray(), PinDistributor.getPinForSesssion("retry"));
        // After the right PIN, the key is returned, the PIN is stored for "retry" and the dialog
        // is disposed.
        assertFalse(dialog.isDisplayable());
    }

    @Test
    void cancelReportsPinCancelledAndIsNotAskedAgain() throws Exception {
        // No given PIN, so the first login goes straight to the dialog.
        provider.setLoginManager(new PKCS11PinProvider(null, "cancel", null));
        FutureTask<PrivateKey> key = privateKey();
        answer(nextDialog(), "", "btn.cancel");

        ExecutionException failed = assertThrows(ExecutionException.class, () -> key.get(30, TimeUnit.SECONDS));
        assertEquals(PKCS11PinProvider.PIN_CANCELLED_KEY,
                PKCS11PinProvider.failure(provider, (Exception) failed.getCause()).getMessage());
        // the cancel sticks to this LoginManager: the next login fails without a dialog
        assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> assertThrows(OperationFailedException.class, () -> operations.getPrivateKey(TokenPki.SIGNER_LABEL)));
        // Nothing was queued, which shows the second login failed without showing a dialog.
        assertTrue(SHOWN.isEmpty());
    }

    @Test
    void closingTheWindowEndsAsCancel() throws Exception {
        provider.setLoginManager(new PKCS11PinProvider(null, "close", null));
        FutureTask<PrivateKey> key = privateKey();
        EnterPinDialog dialog = nextDialog();
        // what the title-bar close button sends
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));

        // The window close ends the same way as the cancel button.
        ExecutionException failed = assertThrows(ExecutionException.class, () -> key.get(30, TimeUnit.SECONDS));
        assertEquals(PKCS11PinProvider.PIN_CANCELLED_KEY,
                PKCS11PinProvider.failure(provider, (Exception) failed.getCause()).getMessage());
    }

    /**
     * SoftHSM never locks a PIN (it answers CKR_PIN_INCORRECT for ever), so CKR_PIN_LOCKED comes
     * from a session of the real token whose login answers so.
     */
    @Test
    void lockedPinReportsPinLockedWithoutDialog() throws Exception {
        PKCS11PinProvider login = new PKCS11PinProvider(SoftHsmToken.USER_PIN.toCharArray(), "locked", null);
        provider.setLoginManager(login);
        TokenManager tokens = provider.getTokenManager();
        Session open = tokens.getSession(false);
        // Shares the real session's token and handle, but its login always throws CKR_PIN_LOCKED.
        Session locked = new Session(open.getToken(), open.getSessionHandle()) {
            @Override
            public void login(boolean userType, char[] pin) throws TokenException {
                throw pkcs11(PKCS11Constants.CKR_PIN_LOCKED);
            }
        };
        // loginUser is called directly with that session, under a timeout in case a dialog blocks.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> login.loginUser(tokens, locked, null));

        assertEquals(PKCS11PinProvider.PIN_LOCKED_KEY, login.getFailureKey());
        OperationFailedException noKey = new OperationFailedException("exception.certificate.no_private_key", null);
        // Once the lock is recorded, failure reports it even for an unrelated no_private_key
        // exception.
        assertEquals(PKCS11PinProvider.PIN_LOCKED_KEY, PKCS11PinProvider.failure(provider, noKey).getMessage());
        // No PIN is stored for the session name.
        assertNull(PinDistributor.getPinForSesssion("locked"));
        assertTrue(SHOWN.isEmpty());
    }

    @Test
    void classifiesPkcs11Results() {
        // A user who is already logged in counts as a successful login.
        assertEquals(LoginOutcome.OK, classify(PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN));
        assertEquals(LoginOutcome.LOCKED, classify(PKCS11Constants.CKR_PIN_LOCKED));
        assertEquals(LoginOutcome.INCORRECT, classify(PKCS11Constants.CKR_PIN_INCORRECT));
        assertEquals(LoginOutcome.INCORRECT, classify(PKCS11Constants.CKR_PIN_INVALID));
        // An invalid PIN and a PIN of the wrong length are treated like an incorrect one.
        assertEquals(LoginOutcome.INCORRECT, classify(PKCS11Constants.CKR_PIN_LEN_RANGE));
        // Any other result code is FAILED.
        assertEquals(LoginOutcome.FAILED, classify(PKCS11Constants.CKR_DEVICE_ERROR));
        // wrapped: the encapsulated exception, then the message text
        assertEquals(LoginOutcome.LOCKED, PKCS11PinProvider.classify(
                new TokenException(pkcs11(PKCS11Constants.CKR_PIN_LOCKED))));
        // A TokenException wrapping a PKCS11Exception is classified by the wrapped exception; one
        // with only a message is classified by the code named in its text.
        assertEquals(LoginOutcome.INCORRECT, PKCS11PinProvider.classify(new TokenException("C_Login: CKR_PIN_INCORRECT")));
    }

    private static LoginOutcome classify(long code) {
        return PKCS11PinProvider.classify(pkcs11(code));
    }

    /** The wrapper's exception for a PKCS#11 result (by reflection, as javac --release can't see its other constructor's type). */
    private static PKCS11Exception pkcs11(long code) {
        try {
            return PKCS11Exception.class.getConstructor(long.class).newInstance(code);
        } catch (ReflectiveOperationException ex) {
            // The reflection's checked failure is rethrown unchecked, so pkcs11 can be used inside
            // expressions and overridden methods.
            throw new IllegalStateException(ex);
        }
    }

    /** Asks for the signer's private key on a thread of its own, as the dialog blocks its caller. */
    private static FutureTask<PrivateKey> privateKey() {
        FutureTask<PrivateKey> task = new FutureTask<>(() -> operations.getPrivateKey(TokenPki.SIGNER_LABEL));
        // FutureTask.get later rethrows a failure as ExecutionException whose cause is the
        // exception getPrivateKey threw.
        new Thread(task, "login").start();
        return task;
    }

    private static EnterPinDialog nextDialog() throws InterruptedException {
        // Null after 30 seconds means no dialog appeared.
        EnterPinDialog dialog = SHOWN.poll(30, TimeUnit.SECONDS);
        assertNotNull(dialog, "no PIN dialog shown");
        return dialog;
    }

    /** Types the PIN and presses the button captioned by that translation key. */
    private static void answer(EnterPinDialog dialog, String pin, String buttonKey) throws Exception {
        // The components are touched on the event thread; invokeAndWait returns only after the
        // click's listeners have run there. The first password field found takes the PIN, and
        // getString or orElseThrow throws if the key or button is missing.
        SwingUtilities.invokeAndWait(() -> {
            components(dialog, JPasswordField.class).get(0).setText(pin);
            components(dialog, AbstractButton.class).stream()
                    .filter(b -> TEXT.getString(buttonKey).equals(b.getText())).findFirst().orElseThrow().doClick();
        });
    }

    /** Whether the dialog shows the incorrect-PIN message. */
    private static boolean errorShown(EnterPinDialog dialog) throws Exception {
        String error = TEXT.getString("changepin.error_msg.incorrect_pin");
        boolean[] shown = new boolean[1];
        // A one-element array carries the result out of the lambda, which can't assign a local
        // variable.
        SwingUtilities.invokeAndWait(() -> shown[0] = components(dialog, JLabel.class).stream()
                .anyMatch(l -> l.isVisible() && error.equals(l.getText())));
        return shown[0];
    }

    /**
     * Depth-first over the whole component tree, each component before its children, so get(0) is
     * the first match in that order.
     */
    private static <T extends Component> List<T> components(Container parent, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : parent.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container container) {
                found.addAll(components(container, type));
            }
        }
        return found;
    }
}
