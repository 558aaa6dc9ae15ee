// Stand-in for IAIK's iaik.xml.crypto.xades.SignedProperties (IAIK XML security can't be had): XAdES 1.3.2
// SignedProperties, the element the signature's SignedProperties reference digests.
package iaik.xml.crypto.xades;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import iaik.xml.crypto.xades.impl.dom.XAdESStructure;

public class SignedProperties extends XAdESStructure {

    private final SignedSignatureProperties signedSignatureProperties;
    private final SignedDataObjectProperties signedDataObjectProperties;
    private final String id;

    SignedProperties(SignedSignatureProperties ssp, SignedDataObjectProperties sdop, String id) {
        this.signedSignatureProperties = ssp;
        this.signedDataObjectProperties = sdop;
        this.id = id;
    }

    static SignedProperties unmarshal(Element e) throws MarshalException {
        Element ssp = child(e, XADES_NS, "SignedSignatureProperties");
        Element sdop = child(e, XADES_NS, "SignedDataObjectProperties");
        SignedProperties sp = new SignedProperties(ssp == null ? null : SignedSignatureProperties.unmarshal(ssp),
                sdop == null ? null : SignedDataObjectProperties.unmarshal(sdop), attribute(e, "Id"));
        sp.element = e;
        return sp;
    }

    public SignedSignatureProperties getSignedSignatureProperties() {
        return signedSignatureProperties;
    }

    public SignedDataObjectProperties getSignedDataObjectProperties() {
        return signedDataObjectProperties;
    }

    public String getId() {
        return id;
    }

    @Override
    public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        element = create(context, parent, nextSibling, XADES_NS, "SignedProperties");
        setId(context, element, id);
        if (signedSignatureProperties != null) {
            signedSignatureProperties.marshal(context, element, null);
        }
        if (signedDataObjectProperties != null) {
            signedDataObjectProperties.marshal(context, element, null);
        }
        return element;
    }
}
