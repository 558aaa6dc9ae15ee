// Stand-in for IAIK's iaik.xml.crypto.xades.SignatureTimeStamp (IAIK XML security can't be had): XAdES 1.3.2
// SignatureTimeStamp, an RFC 3161 token over the canonicalized ds:SignatureValue (Santuario c14n, BouncyCastle).
package iaik.xml.crypto.xades;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import iaik.xml.crypto.xades.impl.dom.XAdESStructure;
import iaik.xml.crypto.xades.timestamp.TSPTimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampException;
import iaik.xml.crypto.xades.timestamp.TimeStampProcessor;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;

public class SignatureTimeStamp extends XAdESStructure {

    private final String canonicalization;
    private final String id;
    private TimeStampToken token;

    SignatureTimeStamp(String canonicalization, String id, TimeStampToken token) {
        this.canonicalization = canonicalization;
        this.id = id;
        this.token = token;
    }

    static SignatureTimeStamp unmarshal(Element e) throws MarshalException {
        Element cm = child(e, DS_NS, "CanonicalizationMethod");
        String encoded = text(e, XADES_NS, "EncapsulatedTimeStamp");
        if (encoded == null) {
            throw new MarshalException("SignatureTimeStamp without EncapsulatedTimeStamp");
        }
        try {
            SignatureTimeStamp st = new SignatureTimeStamp(
                    cm == null ? CanonicalizationMethod.INCLUSIVE : cm.getAttributeNS(null, "Algorithm"),
                    attribute(e, "Id"), new TSPTimeStampTokenImpl(Base64.getMimeDecoder().decode(encoded)));
            st.element = e;
            return st;
        } catch (TimeStampException | IllegalArgumentException ex) {
            throw new MarshalException("Bad EncapsulatedTimeStamp", ex);
        }
    }

    public TimeStampToken getTimeStampToken() {
        return token;
    }

    public String getId() {
        return id;
    }

    /** Gets the token over the signature value element from the processor. */
    void timeStamp(Element signatureValue, TimeStampProcessor processor) throws XMLSignatureException {
        if (processor == null) {
            throw new XMLSignatureException("No TimeStampProcessor in the context");
        }
        try {
            token = processor.timeStamp(new OctetStreamData(new ByteArrayInputStream(canonicalize(signatureValue))));
        } catch (TimeStampException ex) {
            throw new XMLSignatureException(ex);
        }
    }

    /**
     * Checks the token's message imprint against the canonicalized ds:SignatureValue of the signature holding
     * this time-stamp. The token itself (its signature, its TSA) is not checked here.
     */
    public boolean validate(XMLCryptoContext context) throws XMLSignatureException {
        if (!(token instanceof TSPTimeStampToken tsp)) {
            throw new XMLSignatureException("Not an RFC 3161 time-stamp token");
        }
        Node sig = element;
        while (sig != null && !(DS_NS.equals(sig.getNamespaceURI()) && "Signature".equals(sig.getLocalName()))) {
            sig = sig.getParentNode();
        }
        Element signatureValue = sig == null ? null : child((Element) sig, DS_NS, "SignatureValue");
        if (signatureValue == null) {
            throw new XMLSignatureException("No ds:SignatureValue for the time-stamp");
        }
        try {
            TimeStampTokenInfo info = new org.bouncycastle.tsp.TimeStampToken(
                    new CMSSignedData(tsp.getDEREncoded())).getTimeStampInfo();
            MessageDigest md = MessageDigest.getInstance(info.getMessageImprintAlgOID().getId());
            return MessageDigest.isEqual(md.digest(canonicalize(signatureValue)), info.getMessageImprintDigest());
        } catch (NoSuchAlgorithmException ex) {
            throw new XMLSignatureException(ex);
        } catch (Exception ex) {
            throw new XMLSignatureException("Unreadable time-stamp token", ex);
        }
    }

    private byte[] canonicalize(Element signatureValue) throws XMLSignatureException {
        Init.init();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Canonicalizer.getInstance(canonicalization).canonicalizeSubtree(signatureValue, out);
            return out.toByteArray();
        } catch (Exception ex) {
            throw new XMLSignatureException("Cannot canonicalize the SignatureValue", ex);
        }
    }

    @Override
    public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        if (!(token instanceof TSPTimeStampToken tsp)) {
            throw new MarshalException("No RFC 3161 time-stamp token to write");
        }
        element = create(context, parent, nextSibling, XADES_NS, "SignatureTimeStamp");
        setId(context, element, id);
        ds(context, element, "CanonicalizationMethod", null).setAttributeNS(null, "Algorithm", canonicalization);
        xades(context, element, "EncapsulatedTimeStamp", Base64.getEncoder().encodeToString(tsp.getDEREncoded()));
        return element;
    }
}
