// Stands in for the wrapper's iaik.pkcs.pkcs11.Session because the served build can't create mechanisms on JDK 17: the same calls, handed on to the module's JDK PKCS#11 interface.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A session of a token; Token.openSession makes it and sets its handle. Every call goes to the
 * module's PKCS#11 interface of the JDK (sun.security.pkcs11.wrapper.PKCS11), by reflection as
 * javac (--release) can't see that package. Mechanisms are passed without parameters; object
 * templates are converted with the wrapper's own objects.Object.getSetAttributes, and objects
 * handed back are read with objects.Object.getInstance.
 */
public class Session {

    /** The user types of {@link #login(boolean, char[])}. */
    public interface UserType {
        boolean SO = false;
        boolean USER = true;
    }

    private static final String JDK = "sun.security.pkcs11.wrapper.";

    /** Set by Token.openSession. */
    protected long sessionHandle_;
    private final Token token;

    protected Session(Token token, long sessionHandle) {
        this.token = token;
        this.sessionHandle_ = sessionHandle;
    }

    public Token getToken() {
        return token;
    }

    public Module getModule() {
        return token.getSlot().getModule();
    }

    public long getSessionHandle() {
        return sessionHandle_;
    }

    public void closeSession() throws TokenException {
        call("C_CloseSession", sessionHandle_);
    }

    public SessionInfo getSessionInfo() throws TokenException {
        Object info = call("C_GetSessionInfo", sessionHandle_);
        try {
            return SessionInfo.class.getDeclaredConstructor(Class.forName(JDK + "CK_SESSION_INFO")).newInstance(info);
        } catch (ReflectiveOperationException ex) {
            throw new TokenException(ex);
        }
    }

    public void login(boolean userType, char[] pin) throws TokenException {
        call("C_Login", sessionHandle_, userType ? PKCS11Constants.CKU_USER : PKCS11Constants.CKU_SO, pin);
    }

    public void logout() throws TokenException {
        call("C_Logout", sessionHandle_);
    }

    public iaik.pkcs.pkcs11.objects.Object createObject(iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
        long handle = (Long) call("C_CreateObject", sessionHandle_, attributes(template));
        return iaik.pkcs.pkcs11.objects.Object.getInstance(this, handle);
    }

    public void destroyObject(iaik.pkcs.pkcs11.objects.Object object) throws TokenException {
        call("C_DestroyObject", sessionHandle_, object.getObjectHandle());
    }

    /** A null template matches every object. */
    public void findObjectsInit(iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
        call("C_FindObjectsInit", sessionHandle_, attributes(template));
    }

    public iaik.pkcs.pkcs11.objects.Object[] findObjects(int maxCount) throws TokenException {
        long[] handles = (long[]) call("C_FindObjects", sessionHandle_, (long) maxCount);
        iaik.pkcs.pkcs11.objects.Object[] objects = new iaik.pkcs.pkcs11.objects.Object[handles.length];
        for (int i = 0; i < handles.length; i++) {
            objects[i] = iaik.pkcs.pkcs11.objects.Object.getInstance(this, handles[i]);
        }
        return objects;
    }

    public void findObjectsFinal() throws TokenException {
        call("C_FindObjectsFinal", sessionHandle_);
    }

    public void digestInit(Mechanism mechanism) throws TokenException {
        call("C_DigestInit", sessionHandle_, mechanism(mechanism));
    }

    /** Digests the input in one part (after digestInit); returns the length written to out. */
    public int digest(byte[] in, int inOffset, int inLength, byte[] out, int outOffset, int outLength)
            throws TokenException {
        call("C_DigestUpdate", sessionHandle_, 0L, in, inOffset, inLength);
        return (Integer) call("C_DigestFinal", sessionHandle_, out, outOffset, outLength);
    }

    public void signInit(Mechanism mechanism, iaik.pkcs.pkcs11.objects.Key key) throws TokenException {
        call("C_SignInit", sessionHandle_, mechanism(mechanism), key.getObjectHandle());
    }

    public byte[] sign(byte[] data) throws TokenException {
        return (byte[]) call("C_Sign", sessionHandle_, data);
    }

    public void decryptInit(Mechanism mechanism, iaik.pkcs.pkcs11.objects.Key key) throws TokenException {
        call("C_DecryptInit", sessionHandle_, mechanism(mechanism), key.getObjectHandle());
    }

    /** Decrypts the input in one part (after decryptInit); returns the length written to out. */
    public int decrypt(byte[] in, int inOffset, int inLength, byte[] out, int outOffset, int outLength)
            throws TokenException {
        return (Integer) call("C_Decrypt", sessionHandle_, 0L, in, inOffset, inLength, 0L, out, outOffset, outLength);
    }

    public KeyPair generateKeyPair(Mechanism mechanism, iaik.pkcs.pkcs11.objects.Object publicKeyTemplate,
            iaik.pkcs.pkcs11.objects.Object privateKeyTemplate) throws TokenException {
        long[] handles = (long[]) call("C_GenerateKeyPair", sessionHandle_, mechanism(mechanism),
                attributes(publicKeyTemplate), attributes(privateKeyTemplate));
        return new KeyPair((PublicKey) iaik.pkcs.pkcs11.objects.Object.getInstance(this, handles[0]),
                (PrivateKey) iaik.pkcs.pkcs11.objects.Object.getInstance(this, handles[1]));
    }

    public byte[] generateRandom(int numberOfBytes) throws TokenException {
        byte[] random = new byte[numberOfBytes];
        call("C_GenerateRandom", sessionHandle_, random);
        return random;
    }

    /** The JDK's CK_MECHANISM of a mechanism without parameters. */
    private static Object mechanism(Mechanism mechanism) throws TokenException {
        try {
            return Class.forName(JDK + "CK_MECHANISM").getConstructor(long.class).newInstance(mechanism.getMechanismCode());
        } catch (ReflectiveOperationException ex) {
            throw new TokenException(ex);
        }
    }

    /** The template's set attributes as the JDK's CK_ATTRIBUTE[]; null stays null (match all). */
    private static Object attributes(iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
        if (template == null) {
            return null;
        }
        try {
            return iaik.pkcs.pkcs11.objects.Object.class
                    .getMethod("getSetAttributes", iaik.pkcs.pkcs11.objects.Object.class).invoke(null, template);
        } catch (ReflectiveOperationException ex) {
            throw new TokenException(ex);
        }
    }

    /**
     * Calls the JDK PKCS11 method of that name (none is overloaded) on this session's module; a
     * PKCS#11 error comes out as the wrapper's PKCS11Exception with the same code.
     */
    private Object call(String name, Object... args) throws TokenException {
        try {
            Object pkcs11 = Module.class.getMethod("getPKCS11Module").invoke(getModule());
            for (Method method : Class.forName(JDK + "PKCS11").getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    return method.invoke(pkcs11, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause != null && cause.getClass().getName().equals(JDK + "PKCS11Exception")) {
                try {
                    Object code = cause.getClass().getMethod("getErrorCode").invoke(cause);
                    // the long constructor, picked by reflection as javac can't see the other one's type
                    throw PKCS11Exception.class.getConstructor(long.class).newInstance(code);
                } catch (ReflectiveOperationException inner) {
                    throw new TokenException(inner);
                }
            }
            throw new TokenException(ex);
        } catch (ReflectiveOperationException ex) {
            throw new TokenException(ex);
        }
    }
}
