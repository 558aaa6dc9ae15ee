// Stand-in for IAIK's iaik.pkcs.pkcs11.provider.IAIKPkcs11 (IAIK's PKCS#11 provider can't be had): a JCA provider for one token, over the PKCS#11 wrapper.
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Token;

import java.security.Provider;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Offers Signature SHA1withRSA and SHA256withRSA and Cipher RSA/ECB/PKCS1Padding (decryption)
 * for the private keys of its token's key store; the private key operation runs on the token.
 * The services accept only keys of this token kind, so software keys go to other providers.
 */
public class IAIKPkcs11 extends Provider {

    private final transient TokenManager tokenManager;
    private transient volatile LoginManager loginManager;

    /**
     * Only three services are registered in this stub (two RSA signatures and RSA PKCS#1
     * decryption). IAIK's provider registers many more algorithms for a token.
     */
    public IAIKPkcs11(String name, Token token) {
        super(name, "1.0", "PKCS#11 token " + name);
        this.tokenManager = new TokenManager(this, token);
        Map<String, String> keys = Map.of("SupportedKeyClasses", TokenPrivateKey.class.getName());
        putService(new TokenService(this, "Signature", "SHA1withRSA", List.of(), keys,
                () -> new TokenSignature("SHA-1", "SHA1withRSA")));
        putService(new TokenService(this, "Signature", "SHA256withRSA", List.of(), keys,
                () -> new TokenSignature("SHA-256", "SHA256withRSA")));
        putService(new TokenService(this, "Cipher", "RSA/ECB/PKCS1Padding", List.of("RSA"), keys,
                TokenRsaCipher::new));
    }

    public TokenManager getTokenManager() {
        return tokenManager;
    }

    public LoginManager getLoginManager() {
        return loginManager;
    }

    public void setLoginManager(LoginManager loginManager) {
        this.loginManager = loginManager;
    }

    private static final class TokenService extends Provider.Service {

        private final Supplier<Object> factory;

        TokenService(Provider provider, String type, String algorithm, List<String> aliases,
                     Map<String, String> attributes, Supplier<Object> factory) {
            super(provider, type, algorithm, factory.getClass().getName(), aliases, attributes);
            this.factory = factory;
        }

        @Override
        public Object newInstance(Object constructorParameter) {
            return factory.get();
        }
    }
}
