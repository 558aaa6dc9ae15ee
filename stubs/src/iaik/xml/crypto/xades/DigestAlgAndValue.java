// Stand-in for IAIK's iaik.xml.crypto.xades.DigestAlgAndValue (IAIK XML security can't be had): XAdES 1.3.2
// DigestAlgAndValueType (ds:DigestMethod, ds:DigestValue), digest computed with the JDK.
package iaik.xml.crypto.xades;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.xades.impl.dom.XAdESStructure;

public class DigestAlgAndValue {

    private final DigestMethod digestMethod;
    private final byte[] digestValue;

    public DigestAlgAndValue(DigestMethod digestMethod, byte[] digestValue) {
        this.digestMethod = digestMethod;
        this.digestValue = digestValue.clone();
    }

    /** Digests data with the digest method. */
    public static DigestAlgAndValue of(DigestMethod digestMethod, byte[] data) {
        try {
            MessageDigest md = DigestMethodImpl.messageDigest(digestMethod.getAlgorithm());
            return new DigestAlgAndValue(digestMethod, md.digest(data));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    public DigestMethod getDigestMethod() {
        return digestMethod;
    }

    public byte[] getDigestValue() {
        return digestValue.clone();
    }

    /** Writes it as the XAdES element of that local name (CertDigest, DigestAlgAndValue). */
    public Element marshal(DOMCryptoContext context, Node parent, String localName) {
        Element e = XAdESStructure.xades(context, parent, localName);
        XAdESStructure.ds(context, e, "DigestMethod", null).setAttributeNS(null, "Algorithm", digestMethod.getAlgorithm());
        XAdESStructure.ds(context, e, "DigestValue", Base64.getEncoder().encodeToString(digestValue));
        return e;
    }

    public static DigestAlgAndValue unmarshal(Element e) throws MarshalException {
        Element dm = XAdESStructure.required(e, XAdESStructure.DS_NS, "DigestMethod");
        try {
            return new DigestAlgAndValue(new DigestMethodImpl(dm.getAttributeNS(null, "Algorithm"), null),
                    Base64.getMimeDecoder().decode(XAdESStructure.text(e, XAdESStructure.DS_NS, "DigestValue")));
        } catch (RuntimeException ex) {
            throw new MarshalException("Bad " + e.getLocalName(), ex);
        }
    }
}
