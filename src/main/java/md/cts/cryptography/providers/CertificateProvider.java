/*
 * Contract for certificate sources. Each source has a stable id, exposes the certificates read by
 * its latest refresh, and can be told to refresh, which may fail with OperationFailedException.
 */
package md.cts.cryptography.providers;

import java.util.Collection;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

/**
 * A source of certificates (a token slot, a key store) registered with
 * {@link GlobalCertificateProvider}.
 */
public interface CertificateProvider {

    /**
     * Unique among the registered providers; GlobalCertificateProvider keys them by it.
     */
    String getId();

    /**
     * The certificates read by the last refresh. With privateKeyExists true a provider may leave
     * out those without a private key.
     */
    Collection<CertificateModel> getCertificates(boolean privateKeyExists);

    /**
     * Rereads the source so that the next getCertificates reflects it.
     */
    void refreshCertificates() throws OperationFailedException;
}
