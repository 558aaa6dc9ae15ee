/*
 * Supplies the IAIK JCA provider for security operations and registers it with the JVM on
 * construction. getProvider returns the IAIK instance, while the CMS security provider and
 * private-key lookup throw UnsupportedOperationException.
 */
package md.cts.cryptography.providers;

import iaik.cms.SecurityProvider;
import iaik.security.provider.IAIK;

import java.security.PrivateKey;
import java.security.Provider;

import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DefaultSecurityOperationsProvider extends SecurityOperationProvider {
    private static final Logger logger = LoggerFactory.getLogger(DefaultSecurityOperationsProvider.class);

    /** Eagerly registers IAIK as a security provider. */
    public DefaultSecurityOperationsProvider() {
        logger.info("new DefaultSecurityOperationsProvider");
        // This runs on every construction, so creating an instance is what makes IAIK available
        // through the JCA.
        IAIK.addAsProvider();
    }

    @Override
    public Provider getProvider() {
        return IAIK.getInstance();
    }

    @Override
    public SecurityProvider getSecurityProvider() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public PrivateKey getPrivateKey(String alias) throws OperationFailedException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
