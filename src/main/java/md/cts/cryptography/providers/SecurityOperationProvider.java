/*
 * Base for signing back ends: subclasses supply a JCA provider and private keys by alias. This
 * class wires that provider into IAIK XML signature processing and computes digests.
 * configureXsecProvider registers a fresh XSecProvider and delegates its RSA signature to the
 * subclass's provider. Both public digest methods funnel into one stream-reading helper.
 */
package md.cts.cryptography.providers;

import iaik.cms.SecurityProvider;
import iaik.xml.crypto.XSecProvider;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;

import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ceritifcate operation provider base class
 */
public abstract class SecurityOperationProvider {

    public static final  String SIGNATURE_SHA1 = "Signature.SHA1withRSA";
    public static final  String SIGNATURE_SHA256 = "Signature.SHA256withRSA";
    private static final Logger logger = LoggerFactory.getLogger(SecurityOperationProvider.class);
    
    public abstract Provider getProvider();
    public abstract PrivateKey getPrivateKey(String alias) throws OperationFailedException;
    
    public XSecProvider configureXsecProvider(String algorithm) {
        Provider provider =  Security.getProvider("XMLDSig");
        logger.info("XsecProvider= {}", provider);
        // Removing by name in a loop clears every registered provider called XMLDSig, so only the
        // instance added below stays active.
        while (provider != null) {
            Security.removeProvider(provider.getName());
            provider = Security.getProvider("XMLDSig");
            logger.info("XsecProvider= {}", provider);
        }
        XSecProvider xsecProvider = new XSecProvider();
        Security.addProvider(xsecProvider);
        logger.info("new XsecProvider= {}", xsecProvider);
        String signatureAlgorithm;
        // Case-insensitive: "sha-1" selects SHA1withRSA, while any other value, null included,
        // selects SHA256withRSA.
        if ("SHA-1".equalsIgnoreCase(algorithm)) {
            signatureAlgorithm = SIGNATURE_SHA1;
        } else {
            signatureAlgorithm = SIGNATURE_SHA256;
        }
        logger.info("signatureAlgorithm= {}", signatureAlgorithm);
        Provider certProvider = getProvider();
        logger.info("certProvider= {}", certProvider);
        // Signature operations for the chosen algorithm are routed to the concrete subclass's
        // provider, such as a token or the Windows store.
        XSecProvider.setDelegationProvider(signatureAlgorithm, certProvider.getName());
        return xsecProvider;
        
       
    }



    public byte[] calculateDigest(String file, String algorithm) throws OperationFailedException {
        //Open input file
        try (FileInputStream fis = new FileInputStream(file)) {
            
           return calculateDigest(fis, algorithm);
            
        } catch (Exception ex) {
            // Every exception, including an OperationFailedException from the stream overload, is
            // logged and rewrapped under the file-not-found message key.
            logger.error("",ex);
            throw new OperationFailedException("exception.general.file_not_found", ex);

        }


      }
    
    public byte[] calculateDigest(byte[] bytes, String algorithm) throws OperationFailedException  {
           return calculateDigest(new ByteArrayInputStream(bytes), algorithm);

    }

    /**
     * Reads the stream to its end but does not close it; the caller owns it.
     */
    private byte[] calculateDigest(InputStream is, String algorithm) throws OperationFailedException   {
        String hashAlgo;
        // This match is case-sensitive, so "sha-1" yields SHA-256 here although
        // configureXsecProvider picks SHA-1 for it.
        if ("SHA-1".equals(algorithm))
            hashAlgo = "SHA-1";
        else
           hashAlgo = "SHA-256";

        
        MessageDigest messageDigest = null;
        try {
            //Create MessageDigest engine
            messageDigest = MessageDigest.getInstance(hashAlgo);
            //Create byte array to read data in chunks
            byte[] dataBytes = new byte[1024];

            //Read stream data and update in message digest
            int nread;
            // Reads at most 1024 bytes at a time: a 2500-byte input is fed as 1024, 1024 and 452
            // bytes before read returns -1.
            while ((nread = is.read(dataBytes)) != -1) {
                messageDigest.update(dataBytes, 0, nread);
            }


        } catch (IOException ex) {
            logger.error("",ex);
            throw new OperationFailedException("exception.general.io_exception", ex);
        } catch (NoSuchAlgorithmException ex) {
            logger.error("",ex);
            throw new OperationFailedException("exception.general.no_such_algorithm", ex);
        }
        if (messageDigest == null) {
            return null;
        }

        return messageDigest.digest();
    }    
    
    public abstract SecurityProvider getSecurityProvider();
}
