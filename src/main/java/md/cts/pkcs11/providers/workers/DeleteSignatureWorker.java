/*
 * Removes one signature from an XAdES signature file, writes the result to a destination file and
 * returns models of the signatures that remain at top level. call runs the whole job inside
 * XmlSecurityLock.exclusively, so it does not overlap other work holding that lock while the XML
 * security provider is configured and used.
 */
package md.cts.pkcs11.providers.workers;

import iaik.xml.crypto.XSecProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.cryptography.providers.XmlSecurityLock;
import md.cts.moldsign.transferobjects.models.DeleteSignatureInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.signatures.SignatureFile;
import md.cts.pkcs11.providers.workers.signatures.SignatureInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A worker that deletes a selected signature from a XADES signature file.
 *
 */
public final class DeleteSignatureWorker extends AbstractWork<XadesSignatureModelContainer> {

    private static final Logger logger = LoggerFactory.getLogger(DeleteSignatureWorker.class);
    private final DeleteSignatureInputModel input;
    private final SecurityOperationProvider secProvider;

    public DeleteSignatureWorker(
            final SecurityOperationProvider secProvider,
            final DeleteSignatureInputModel input) {
        this.secProvider = secProvider;
        this.input = input;
    }

    @Override
    public final XadesSignatureModelContainer call()
            throws OperationFailedException, InvalidPinException {
        return XmlSecurityLock.exclusively(this::callExclusively);
    }

    private XadesSignatureModelContainer callExclusively()
            throws OperationFailedException, InvalidPinException {
        // The provider is configured first, and the same instance is used later to read the
        // remaining signatures.
        XSecProvider xSecProvider = this.secProvider.configureXsecProvider(null);
        logger.info("Procedure for deleting the selected signature started");
        SignatureFile sf = new SignatureFile(new File(input.getSignatureFile()));
        // The deletion is made on the parsed document. writeToFile then saves that document to the
        // destination path, which may differ from the source file.
        sf.deleteSignature(input.getSignatureReference());
        logger.info("Signature deleted.");
        sf.writeToFile(new File(input.getDestinationFile()));
        // The signatures are read from the in-memory document after the write, so the returned
        // list matches what was just saved.
        List<SignatureInstance> sigInstances = sf.getTopLevelSignatures(xSecProvider);
        List<XAdESSignatureModel> sigModels = new ArrayList<>(sigInstances.size());
        for (SignatureInstance sigInstance : sigInstances) {
            sigModels.add(sigInstance.getSignatureInformation());
        }
        logger.info("Changes saved.");
        return new XadesSignatureModelContainer(sigModels);
    }

}
