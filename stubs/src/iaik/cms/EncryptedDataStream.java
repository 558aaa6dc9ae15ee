// Stand-in for IAIK's iaik.cms.EncryptedDataStream (IAIK CMS can't be had): CMS EncryptedData with a password-based
// (PBES2: PBKDF2 + block cipher) content-encryption algorithm, parsed from a stream and decrypted while it is read,
// over BouncyCastle.
package iaik.cms;

import iaik.asn1.DerInputException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetStringParser;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.ASN1TaggedObjectParser;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.EncryptedContentInfoParser;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.io.InvalidCipherTextIOException;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

public class EncryptedDataStream {

    private final AlgorithmIdentifier contentEncryptionAlgorithm;
    private final InputStream encryptedContent;
    private InputStream content;

    /**
     * Reads the EncryptedData header up to the encrypted content. Input that is not DER fails as
     * DerInputException; DER that is not CMS EncryptedData fails as CMSParsingException.
     */
    public EncryptedDataStream(InputStream in) throws IOException, CMSParsingException, DerInputException {
        ASN1ObjectIdentifier contentType;
        ASN1SequenceParser encryptedData;
        try {
            ASN1Encodable first = new ASN1StreamParser(in).readObject();
            if (!(first instanceof ASN1SequenceParser contentInfo)) {
                throw new DerInputException("Input is not a DER ContentInfo");
            }
            contentType = (ASN1ObjectIdentifier) contentInfo.readObject();
            ASN1TaggedObjectParser explicit = (ASN1TaggedObjectParser) contentInfo.readObject();
            encryptedData = (ASN1SequenceParser) explicit.parseExplicitBaseObject();
        } catch (IOException | RuntimeException ex) {
            throw new DerInputException("Input is not a DER ContentInfo: " + ex.getMessage(), ex);
        }
        if (!CMSObjectIdentifiers.encryptedData.equals(contentType)) {
            throw new CMSParsingException("Content type " + contentType + " is not EncryptedData");
        }
        try {
            encryptedData.readObject(); // version
            EncryptedContentInfoParser eci = new EncryptedContentInfoParser(
                    (ASN1SequenceParser) encryptedData.readObject());
            contentEncryptionAlgorithm = eci.getContentEncryptionAlgorithm();
            ASN1OctetStringParser octets = (ASN1OctetStringParser) eci.getEncryptedContent(BERTags.OCTET_STRING);
            if (octets == null) {
                throw new CMSParsingException("EncryptedData carries no content");
            }
            encryptedContent = octets.getOctetStream();
        } catch (RuntimeException ex) {
            throw new CMSParsingException("Malformed EncryptedData: " + ex.getMessage(), ex);
        }
    }

    /** Derives the content-encryption key from the password (PBES2) and prepares the decryption. */
    public void setupCipher(char[] password) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidParameterSpecException {
        if (!PKCSObjectIdentifiers.id_PBES2.equals(contentEncryptionAlgorithm.getAlgorithm())) {
            throw new NoSuchAlgorithmException("Content encryption " + contentEncryptionAlgorithm.getAlgorithm()
                    + " is not password based (PBES2)");
        }
        try {
            PBES2Parameters.getInstance(contentEncryptionAlgorithm.getParameters());
        } catch (RuntimeException ex) {
            throw new InvalidParameterSpecException("Malformed PBES2 parameters: " + ex.getMessage());
        }
        try {
            content = new PaddingCheckedStream(new JcePKCSPBEInputDecryptorProviderBuilder()
                    .setProvider(EnvelopedDataStream.BC).build(password).get(contentEncryptionAlgorithm)
                    .getInputStream(encryptedContent));
        } catch (OperatorCreationException ex) {
            for (Throwable t = ex; t != null; t = t.getCause()) {
                if (t instanceof InvalidKeyException ike) {
                    throw ike;
                }
                if (t instanceof InvalidAlgorithmParameterException iape) {
                    throw iape;
                }
            }
            throw new NoSuchAlgorithmException(ex.getMessage(), ex);
        }
    }

    /** The decrypted content, decrypted while it is read; null before setupCipher. */
    public InputStream getInputStream() {
        return content;
    }

    /**
     * Reports a failed padding check of the last block (a wrong password) as an unchecked SecurityException, not
     * as an IOException: an IOException while the content is read stays a failure of the stream itself.
     */
    private static final class PaddingCheckedStream extends FilterInputStream {

        PaddingCheckedStream(InputStream decrypting) {
            super(decrypting);
        }

        @Override
        public int read() throws IOException {
            try {
                return super.read();
            } catch (InvalidCipherTextIOException ex) {
                throw new SecurityException("Wrong password: " + ex.getMessage(), ex);
            }
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            try {
                return super.read(b, off, len);
            } catch (InvalidCipherTextIOException ex) {
                throw new SecurityException("Wrong password: " + ex.getMessage(), ex);
            }
        }
    }
}
