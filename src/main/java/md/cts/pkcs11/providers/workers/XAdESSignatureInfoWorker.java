/*
 * Reads a XAdES signature file and returns the information of each top-level signature. Work runs
 * under XmlSecurityLock after the IAIK XSec provider is configured. The result also carries the
 * signed data of the first signature that gives an object id inside the file.
 */
package md.cts.pkcs11.providers.workers;

import iaik.xml.crypto.XSecProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.cryptography.providers.XmlSecurityLock;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.signatures.SignatureFile;
import md.cts.pkcs11.providers.workers.signatures.SignatureInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class XAdESSignatureInfoWorker extends AbstractWork<XadesSignatureModelContainer> {

    private static final Logger logger = LoggerFactory.getLogger(XAdESSignatureInfoWorker.class);

    private final String signatureFile;

    private final SecurityOperationProvider secProvider;

    public XAdESSignatureInfoWorker(SecurityOperationProvider secProvider, String signatureFile) {
        this.secProvider = secProvider;
        this.signatureFile = signatureFile;
    }

    @Override
    public XadesSignatureModelContainer call() throws OperationFailedException, InvalidPinException {
        return XmlSecurityLock.exclusively(this::callExclusively);
    }

    private XadesSignatureModelContainer callExclusively()
            throws OperationFailedException, InvalidPinException {
        logger.info("Get file info operation started.");
        XSecProvider xSecProvider = secProvider.configureXsecProvider(null);

        SignatureFile sf = new SignatureFile(new File(signatureFile));
        // Only top-level signatures are listed, in the order returned, and each adds one model to
        // the container.
        List<SignatureInstance> signatureInstances = sf.getTopLevelSignatures(xSecProvider);

        List<XAdESSignatureModel> signatureInfos = new ArrayList<>(signatureInstances.size());
        String fileObjectId = null;
        for (SignatureInstance sigInstance : signatureInstances) {
            signatureInfos.add(sigInstance.getSignatureInformation());
            // The first non-null object id is kept, and later signatures never replace it.
            if (fileObjectId == null) {
                fileObjectId = sigInstance.getObjectIDFromSignedFile();
            }
        }

        XadesSignatureModelContainer xsmc = new XadesSignatureModelContainer(signatureInfos);
        // With no object id from any signature, the encoded data is left unset.
        if (fileObjectId != null) {
            xsmc.setEncodedData(sf.getDataForId(fileObjectId));
        }
        logger.info("Getting file info operation finished.");
        return xsmc;
    }
}
