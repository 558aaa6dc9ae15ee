/*
 * Decrypts a password-protected file in one of two formats and writes the plaintext to a
 * destination path. call first tries to read the input as CMS EncryptedData, with the key derived
 * from the password. When the input is not DER-encoded, it switches to customBCDecipher, which
 * reads a raw header of salt, IV and key-size marker followed by AES-CBC ciphertext. In both paths
 * the output file is created only after the input has been opened, and output left behind by a
 * failed decryption or write is deleted. The destination name defaults to the input name with its
 * .symmetric.p7m suffix removed.
 */
package md.cts.pkcs11.providers.workers;

import iaik.asn1.DerInputException;
import iaik.cms.CMSParsingException;
import iaik.cms.EncryptedDataStream;
import iaik.utils.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decrypts a given file
 *
 */
public final class DecryptCMSSymmetricWorker extends AbstractWork<EncryptDecryptFileResponseModel> {

    private static final Logger logger = LoggerFactory.getLogger(DecryptCMSSymmetricWorker.class);
    private final String fileToDecrypt;
    private final char[] password;
    /**
     * This field is not final because call may replace it with a name derived from the input file.
     */
    private String decryptedFile;

    public DecryptCMSSymmetricWorker(
            final String fileName,
            final String destinationFile,
            final char[] password) {
        this.fileToDecrypt = fileName;
        this.password = password;
        this.decryptedFile = destinationFile;
    }

    /**
     * Builds a Bouncy Castle lightweight AES cipher in CBC mode with PKCS#7 padding, keyed from
     * the spec's raw bytes and the given IV. Calling init with false puts it in decrypt mode, so
     * doFinal checks and strips the padding.
     */
    private static PaddedBufferedBlockCipher getPaddedBufferedBlockCipher(SecretKeySpec secretKey, byte[] ivBytes) {
        byte[] key = secretKey.getEncoded();
        KeyParameter keyParam = new KeyParameter(key);
        ParametersWithIV parametersWithIV = new ParametersWithIV(keyParam, ivBytes);

        BlockCipherPadding padding = new PKCS7Padding();

        PaddedBufferedBlockCipher paddedBufferedBlockCipher =
                new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()), padding);

        paddedBufferedBlockCipher.reset();
        paddedBufferedBlockCipher.init(false, parametersWithIV);
        return paddedBufferedBlockCipher;
    }

    @Override
    public final EncryptDecryptFileResponseModel call()
            throws OperationFailedException, InvalidPinException {

        // Example: with no destination and the input report.pdf.symmetric.p7m, the output becomes
        // report.pdf. An input without that suffix and no destination ends up equal to the input
        // name and is rejected just below.
        if (decryptedFile == null) {
            decryptedFile = fileToDecrypt;
        }

        if(decryptedFile.endsWith(".symmetric.p7m")){
        	decryptedFile = decryptedFile.substring(0, decryptedFile.lastIndexOf(".symmetric.p7m"));
        }
        // Writing to the encrypted file itself would truncate it before it is read.
        if (decryptedFile.equals(fileToDecrypt)) {
            throw new OperationFailedException("exception.general.io_exception_write",
                    new Exception("The decrypted file would overwrite the encrypted file"));
        }

        FileInputStream dataInputStream;
        EncryptedDataStream encryptedData;
        try {
            dataInputStream = new FileInputStream(fileToDecrypt);
            logger.info("Reading the file encrypted with password...");
            // The variable starts as null so that the DerInputException handler can tell whether
            // the stream object was ever built.
            encryptedData = null;
        } catch (FileNotFoundException ex) {
        	logger.warn("", ex);
         throw new OperationFailedException("exception.general.file_not_found", ex);
        }
        // This flag is set only after both parsing and password setup succeed. It decides whether
        // the finally block below or the copy step closes the input stream.
        boolean cipherReady = false;
        try {
                logger.info("Starting to decrypt the file...");
                encryptedData = new EncryptedDataStream(dataInputStream);
                encryptedData.setupCipher(this.password);
                cipherReady = true;
        } catch (InvalidParameterSpecException ex) {
            logger.error("",ex);
            throw new OperationFailedException("exception.decryption.invalid_parameters", ex);
        } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException ex) {
            logger.error("",ex);
            throw new OperationFailedException("exception.general.no_such_algorithm", ex);
        } catch (CMSParsingException ex) {
            logger.error("",ex);
            throw new OperationFailedException("exception.decryption.invalid_file_format", ex);
        } catch (DerInputException die) {
        	try {
        		if (encryptedData != null) {
        			encryptedData.getInputStream().close();
        		}
        	} catch (IOException ioe) {
        		logger.error("",ioe);
        	}
        	try {
        		dataInputStream.close();
        	}catch (IOException ex) {
        		logger.error("",ex);
        	}
        	customBCDecipher();
        	logger.info("File successfully decrypted.");
        	return new EncryptDecryptFileResponseModel(this.decryptedFile);
        } catch (IOException ex) {
            logger.error("",ex);
            throw new OperationFailedException("exception.general.io_exception", ex);
        } catch (InvalidKeyException ex) {
            logger.error("",ex);
            throw new OperationFailedException("exception.decryption.invalid_key", ex);
        } finally {
            // A failed setup releases the encrypted file here; otherwise the copy below closes it.
            if (!cipherReady) {
                try {
                    dataInputStream.close();
                } catch (IOException ex) {
                    logger.error("",ex);
                }
            }
        }

        // The content is decrypted while copyStream reads this stream, so password and padding
        // errors surface inside the copy's try block.
        InputStream decrypted = encryptedData.getInputStream();
        FileOutputStream decryptedFileStream = null;
        boolean written = false;
        try {
            decryptedFileStream = new FileOutputStream(this.decryptedFile);
            Util.copyStream(decrypted, decryptedFileStream, null);
            written = true;
            logger.info("Destination file successfully created.");
        } catch (IOException ex) {
        	if (decryptedFileStream != null) {
                try {
                	decryptedFileStream.close();
                } catch (IOException ex1) {
                	logger.error("",ex);
                }
        	}
        	File f = new File(this.decryptedFile);
        	if(f.exists()){
        		f.delete();
        	}
        	logger.warn("", ex);
            throw new OperationFailedException("exception.general.io_exception_write", ex);
        } catch (Exception ex) {
            throw new InvalidPinException();
        } finally {
            if (decryptedFileStream != null) {
                try {
                	decryptedFileStream.close();
                } catch (IOException ex) {
                	logger.error("",ex);
                }
            }

            try {
                dataInputStream.close();
            } catch (IOException ex) {
            	logger.error("",ex);
            }
            // A wrong password shows at the padding check during the copy: its partly written
            // output file is removed too.
            if (decryptedFileStream != null && !written) {
                new File(this.decryptedFile).delete();
            }
        }
        return new EncryptDecryptFileResponseModel(this.decryptedFile);
    }

    /**
     * Reads the raw-format file on its own. It starts with a 96-byte header: a 16-byte salt, a
     * 16-byte IV and a 64-byte key-size marker. The ciphertext follows up to the end of the file.
     */
    private void customBCDecipher() throws OperationFailedException{
    	BufferedInputStream is = null;
    	BufferedOutputStream os = null;
    	boolean written = false;
    	try {
			is = new BufferedInputStream(new FileInputStream(this.fileToDecrypt));
			os = new BufferedOutputStream(new FileOutputStream(this.decryptedFile));

			byte[] passwordSalt = new byte[16];
			is.read(passwordSalt);

			byte[] ivBytes = new byte[16];
			is.read(ivBytes);

			byte[] encryptedAESType =  new byte[64];
			is.read(encryptedAESType);
			int passwordBits;
			String algorithmName;
			// The marker is compared with the SHA-512 digests of the strings "128" and "192". Each
			// call to digest resets the MessageDigest, so the second comparison starts fresh. Any
			// other marker selects 256-bit AES.
			MessageDigest md = MessageDigest.getInstance("SHA-512");
			if(Arrays.equals(md.digest("128".getBytes()), encryptedAESType)){
				passwordBits = 128;
				algorithmName = "PBEWITHSHA256AND128BITAES-CBC-BC";
			}else if(Arrays.equals(md.digest("192".getBytes()), encryptedAESType)){
				passwordBits = 192;
				algorithmName = "PBEWITHSHA256AND192BITAES-CBC-BC";
			}else{
				passwordBits = 256;
				algorithmName = "PBEWithSHA256And256BitAES-CBC-BC";
			}

			// Bouncy Castle is registered so that the "BC" lookup below resolves. Adding it again
			// when it is already present leaves the provider list unchanged.
			Security.addProvider(new BouncyCastleProvider());
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithmName, "BC");

			// The salt from the header and an iteration count of 65537 feed the PBE key
			// derivation, with the key length chosen from the marker.
			PBEKeySpec pbeKeySpec = new PBEKeySpec(this.password, passwordSalt, 65537, passwordBits);
			Key sKey = keyFactory.generateSecret(pbeKeySpec);
			// Only the derived key bytes are kept, rewrapped as a plain AES key for the
			// lightweight cipher.
			SecretKeySpec secretKey = new SecretKeySpec(sKey.getEncoded(), "AES");

			PaddedBufferedBlockCipher paddedBufferedBlockCipher =
					getPaddedBufferedBlockCipher(secretKey, ivBytes);

			// Input is fed 16 bytes at a time, and obuf is far larger than anything a single such
			// step can release.
			byte[] buf = new byte[16];
			byte[] obuf = new byte[512];
			int noBytesRead;

			while ((noBytesRead = is.read(buf)) >= 0) {
			    int noBytesProcessed =
			        paddedBufferedBlockCipher.processBytes(buf, 0, noBytesRead, obuf, 0);
			    os.write(obuf, 0, noBytesProcessed);
			}

			// Releases the held-back final block and removes its padding. A key that does not
			// match typically fails the padding check here with InvalidCipherTextException.
			int noBytesProcessed = paddedBufferedBlockCipher.doFinal(obuf, 0);
			os.write(obuf, 0, noBytesProcessed);
			os.flush();
			written = true;
		} catch (FileNotFoundException ex) {
			logger.warn("", ex);
			throw new OperationFailedException("exception.general.file_not_found", ex);
		} catch (IOException ex) {
			logger.error("", ex);
			throw new OperationFailedException("exception.general.io_exception", ex);
		} catch (NoSuchAlgorithmException ex) {
			logger.error("", ex);
			throw new OperationFailedException("exception.general.no_such_algorithm", ex);
		} catch (NoSuchProviderException ex) {
			logger.error("", ex);
			throw new OperationFailedException("exception.general.no_such_provider", ex);
		} catch (InvalidKeySpecException | DataLengthException | IllegalStateException | InvalidCipherTextException ex) {
			logger.error("", ex);
			throw new OperationFailedException(ex);
		}finally {
			if (os != null) {
                try {
                	os.close();
                } catch (IOException ex) {
                	logger.error("",ex);
                }
			}
			if (is != null) {
                try {
                	is.close();
                } catch (IOException ex) {
                	logger.error("",ex);
                }
			}
			// A failed decryption, such as a wrong password, leaves no partly written output file.
			if (os != null && !written) {
				new File(this.decryptedFile).delete();
			}
		}
    }
}
