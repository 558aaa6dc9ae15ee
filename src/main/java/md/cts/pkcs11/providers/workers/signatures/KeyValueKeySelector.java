/*
 * XML signature key selector that takes the verification key from the first KeyValue in the
 * KeyInfo, whatever the purpose, algorithm or context.
 */
package md.cts.pkcs11.providers.workers.signatures;

import java.security.KeyException;
import java.security.PublicKey;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;

/**
 * Selects the public key given in a KeyValue of the signature's KeyInfo.
 */
public final class KeyValueKeySelector extends KeySelector {

    @Override
    public KeySelectorResult select(KeyInfo keyInfo, KeySelector.Purpose purpose, AlgorithmMethod method,
            XMLCryptoContext context) throws KeySelectorException {
        // With no KeyInfo there is nothing to select from, so selection fails rather than
        // returning a null result.
        if (keyInfo == null) {
            throw new KeySelectorException("No KeyInfo");
        }
        // Entries are scanned in document order and other kinds such as X509Data are skipped. The
        // first KeyValue wins: if its key cannot be read, selection fails even if a later KeyValue
        // would parse.
        for (Object o : keyInfo.getContent()) {
            if (o instanceof KeyValue keyValue) {
                try {
                    PublicKey key = keyValue.getPublicKey();
                    // KeySelectorResult has one abstract method, so a lambda returning the
                    // captured key serves as the result.
                    return () -> key;
                } catch (KeyException ex) {
                    throw new KeySelectorException(ex);
                }
            }
        }
        throw new KeySelectorException("No KeyValue");
    }
}
