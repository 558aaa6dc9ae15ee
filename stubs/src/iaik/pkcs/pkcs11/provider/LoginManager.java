// Stand-in for IAIK's iaik.pkcs.pkcs11.provider.LoginManager (IAIK's PKCS#11 provider can't be had): the callback the provider asks for token logins.
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Session;

/**
 * Installed on an {@link IAIKPkcs11} with setLoginManager. When the token needs a user login, the
 * provider calls loginUser with a session of the token and a null PIN; the manager logs that
 * session in (a PKCS#11 login covers every session of the token). Whether it succeeded is read
 * back from the session state afterwards.
 */
public abstract class LoginManager {

    public abstract void loginUser(TokenManager tokenManager, Session session, char[] pin)
            throws IAIKPkcs11AuthenticationException;

    public abstract void loginSO(TokenManager tokenManager, Session session, char[] pin)
            throws IAIKPkcs11AuthenticationException;

    public abstract void login(TokenManager tokenManager, Session session, boolean securityOfficer, char[] pin)
            throws IAIKPkcs11AuthenticationException;

    public abstract void setUserPIN(TokenManager tokenManager, Session session, char[] pin, char[] newPin)
            throws IAIKPkcs11AuthenticationException;

    public abstract void logout(TokenManager tokenManager, Session session)
            throws IAIKPkcs11AuthenticationException;
}
