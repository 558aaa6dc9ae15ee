// Stand-in for IAIK's iaik.cms.EnvelopedDataStream (IAIK CMS can't be had): CMS EnvelopedData parsed from a stream
// and decrypted while it is read, over BouncyCastle's CMSEnvelopedDataParser.
package iaik.cms;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class EnvelopedDataStream {

    static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private final RecipientInfo[] recipientInfos;
    private InputStream content;

    public EnvelopedDataStream(InputStream in) throws IOException, CMSParsingException {
        try {
            CMSEnvelopedDataParser parser = new CMSEnvelopedDataParser(in);
            recipientInfos = parser.getRecipientInfos().getRecipients().stream()
                    .map(RecipientInfo::new).toArray(RecipientInfo[]::new);
        } catch (org.bouncycastle.cms.CMSException | RuntimeException ex) {
            throw new CMSParsingException("Not a CMS EnvelopedData: " + ex.getMessage(), ex);
        }
    }

    public RecipientInfo[] getRecipientInfos() {
        return recipientInfos.clone();
    }

    /**
     * Decrypts the content-encryption key of the recipient at recipientInfoIndex with the private
     * key through the current SecurityProvider and prepares the content for decryption.
     */
    public void setupCipher(PrivateKey key, int recipientInfoIndex)
            throws InvalidKeyException, NoSuchAlgorithmException, CMSException {
        RecipientInformation info = recipientInfos[recipientInfoIndex].getInformation();
        SecurityProvider provider = SecurityProvider.getSecurityProvider();
        // Only key-transport recipients can be opened in this stub, since the recipient is always
        // a key-transport one. IAIK's EnvelopedDataStream also handles key-agreement and other
        // recipient kinds.
        JceKeyTransEnvelopedRecipient recipient = new JceKeyTransEnvelopedRecipient(key) {
            @Override
            protected Key extractSecretKey(AlgorithmIdentifier keyEncryptionAlgorithm,
                    AlgorithmIdentifier contentEncryptionAlgorithm, byte[] encryptedKey)
                    throws org.bouncycastle.cms.CMSException {
                try {
                    byte[] cek = provider.decryptKey(keyEncryptionAlgorithm, encryptedKey, key);
                    return new SecretKeySpec(cek, contentEncryptionAlgorithm.getAlgorithm().getId());
                } catch (GeneralSecurityException ex) {
                    throw new org.bouncycastle.cms.CMSException("Cannot decrypt the content key: " + ex.getMessage(), ex);
                }
            }
        };
        recipient.setContentProvider(BC);
        try {
            content = info.getContentStream(recipient).getContentStream();
        } catch (org.bouncycastle.cms.CMSException | IOException ex) {
            for (Throwable t = ex; t != null; t = t.getCause()) {
                if (t instanceof InvalidKeyException ike) {
                    throw ike;
                }
                if (t instanceof NoSuchAlgorithmException nsae) {
                    throw nsae;
                }
            }
            throw new CMSException(ex.getMessage(), ex);
        }
    }

    /** The decrypted content, decrypted while it is read; null before setupCipher. */
    public InputStream getInputStream() {
        return content;
    }
}
