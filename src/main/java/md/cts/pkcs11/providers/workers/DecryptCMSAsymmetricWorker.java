/*
 * Decrypts a CMS enveloped-data file with the private key that belongs to a chosen certificate and
 * writes the plaintext to a destination path. call sets the process-wide CMS security provider and
 * checks the certificate for decryption use. When the JCA provider is the PKCS#11 one, it installs
 * a login manager built from the PIN so that the key lookup can log in to the token. It then
 * parses the input, finds the recipient entry that matches the certificate, unlocks the content
 * key with the private key and streams the decrypted content to disk. The token session pool is
 * cleared and the destination path returned only when every step succeeds.
 */
package md.cts.pkcs11.providers.workers;

import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.EnvelopedDataStream;
import iaik.cms.RecipientInfo;
import iaik.cms.SecurityProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.utils.Util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;

import javax.crypto.Cipher;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.pin_providers.PKCS11PinProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decrypts a given file
 *
 */
public final class DecryptCMSAsymmetricWorker extends AbstractWork<EncryptDecryptFileResponseModel> {

    private static final Logger logger = LoggerFactory.getLogger(DecryptCMSAsymmetricWorker.class);
    private final String fileToDecrypt;
    private final String destinationFile;
    private final CertificateModel certificate;
    private final char[] pin;
    private final SecurityOperationProvider secProvider;

    public DecryptCMSAsymmetricWorker(
            final SecurityOperationProvider secProvider,
            final String fileToDecrypt,
            final String destinationFile,
            final CertificateModel certificate,
            final char[] pin) {
        this.secProvider = secProvider;
        this.fileToDecrypt = fileToDecrypt;
        this.destinationFile = destinationFile;
        this.certificate = certificate;
        this.pin = pin;
    }

    @Override
    public final EncryptDecryptFileResponseModel call()
            throws OperationFailedException, InvalidPinException {

        Provider p = secProvider.getProvider();
        SecurityProvider cmsSecurityProvider = secProvider.getSecurityProvider();
        // The CMS provider is registered before any CMS object is built, so the parsing and cipher
        // setup below run through it.
        SecurityProvider.setSecurityProvider(cmsSecurityProvider);
        // The certificate is checked in decryption mode before any file is opened.
        GlobalCertificateProvider.get().validateCertificate(certificate, Cipher.DECRYPT_MODE);

        // The login manager has to be in place before getPrivateKey, because the key is looked up
        // on the token by the certificate's label and that lookup may need to log in with the PIN.
        if (p instanceof IAIKPkcs11 prov) {
            PKCS11PinProvider loginManager = new PKCS11PinProvider(pin, getSessionId(), null);
            prov.setLoginManager(loginManager);
        }
        PrivateKey key = secProvider.getPrivateKey(certificate.getLabel());

        // The input is opened only after the key has been obtained, so a failed key lookup leaves
        // no stream to close.
        FileInputStream dataInputStream;
        try {
            dataInputStream = new FileInputStream(fileToDecrypt);
            logger.info("Reading the file that should be decrypted...");
        } catch (FileNotFoundException ex) {
            logger.error("call",ex);
            throw new OperationFailedException("exception.general.file_not_found", ex);
        }

        // The encrypted file is released on every path, whether decryption succeeds or fails.
        try {
            EnvelopedDataStream envelopedData;
            try {
                envelopedData = new EnvelopedDataStream(dataInputStream);

            } catch (IOException ex) {
                logger.error("call",ex);
                throw new OperationFailedException("exception.general.io_exception", ex);
            } catch (CMSParsingException ex) {
                logger.error("call",ex);
                throw new OperationFailedException("exception.decryption.invalid_file_format", ex);
            }

            // Each entry describes one recipient the content key was encrypted for.
            RecipientInfo[] infos = envelopedData.getRecipientInfos();

            // The value -1 means no match. The loop keeps the first recipient whose identifier
            // matches the certificate. For example, with three recipients and a match at the
            // second, recipientIndex becomes 1.
            int recipientIndex = -1;
            for (int i = 0; i < infos.length; i++) {
                RecipientInfo recipientInfo = infos[i];
                if (recipientInfo.isRecipientInfoFor(certificate.getCertificate()) != null) {
                    recipientIndex = i;
                    break;
                }
            }

            // A file encrypted only for other recipients is rejected before any output file is
            // created.
            if (recipientIndex == -1) {
                throw new OperationFailedException("exception.decryption.wrong_certificate",
                        new Exception("The selected certificate was not used for encrypting of this file"));
            }

            FileOutputStream decryptedFileStream = null;
            try {
                logger.info("Starting to decrypt the file ...");
                // The private key recovers the content-encryption key for that recipient. The
                // content itself is decrypted lazily while copyStream reads the stream.
                envelopedData.setupCipher(key, recipientIndex);
                InputStream decrypted = envelopedData.getInputStream();
                // The destination is created only after the cipher setup has succeeded, so a key
                // that cannot unlock the file leaves no output file.
                decryptedFileStream = new FileOutputStream(destinationFile);
                Util.copyStream(decrypted, decryptedFileStream, null);
            } catch (IOException ex) {
                logger.error("call",ex);
                throw new OperationFailedException("exception.general.io_exception", ex);
            } catch (InvalidKeyException ex) {
                logger.error("call",ex);
                throw new OperationFailedException("exception.decryption.invalid_key", ex);
            } catch (NoSuchAlgorithmException ex) {
            	logger.error("call",ex);
                throw new OperationFailedException("exception.general.no_such_algorithm", ex);
            } catch (CMSException ex) {
            	logger.error("call",ex);
                throw new OperationFailedException("exception.decryption.invalid_file_format", ex);
            } finally {
                if (decryptedFileStream != null) {
                    try {
                        decryptedFileStream.close();
                        logger.info("File successfully decrypted.");
                    } catch (IOException ex) {
                    	logger.error("call",ex);
                    }
                }
            }
        } finally {
            try {
                dataInputStream.close();
            } catch (IOException ex) {
                logger.error("call",ex);
            }
        }

        // This point is reached only when no exception was thrown above, so the session pool is
        // not cleared after a failure.
        if (p instanceof IAIKPkcs11 prov) {
            prov.getTokenManager().clearSessionPool(true);
        }
        return new EncryptDecryptFileResponseModel(this.destinationFile);
    }
}
