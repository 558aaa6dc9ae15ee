// Stand-in for IAIK's iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException (IAIK's PKCS#11 provider can't be had): a failed token login.
package iaik.pkcs.pkcs11.provider;

import java.security.GeneralSecurityException;

/**
 * Thrown when the token needs a login and none could be made.
 */
public class IAIKPkcs11AuthenticationException extends GeneralSecurityException {

    public IAIKPkcs11AuthenticationException(String message) {
        super(message);
    }

    public IAIKPkcs11AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
