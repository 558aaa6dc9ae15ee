// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.CounterSignatureImpl (IAIK XML security can't be
// had): the xades:CounterSignature element, and the sign context that puts the counter-signature into it.
package iaik.xml.crypto.xades.impl.dom.properties;

import java.util.Iterator;
import java.util.Map;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.impl.dom.XAdESStructure;

public class CounterSignatureImpl extends XAdESStructure implements CounterSignature {

    /** Context key of the xades:CounterSignature element the next counter-signature is signed into. */
    public static final String PARENT_KEY = CounterSignatureImpl.class.getName() + ".parent";

    private XMLSignature signature;
    private final XMLSignatureFactory factory;

    public CounterSignatureImpl(XMLSignature signature) {
        this.signature = signature;
        this.factory = null;
    }

    /** Reads a xades:CounterSignature; its signature is unmarshalled with the factory when asked for. */
    public CounterSignatureImpl(Element e, XMLSignatureFactory factory) {
        this.element = e;
        this.factory = factory;
    }

    @Override
    public XMLSignature getSignature() {
        if (signature == null && element != null) {
            Element sig = child(element, DS_NS, "Signature");
            try {
                signature = sig == null ? null : factory.unmarshalXMLSignature(new DOMStructure(sig));
            } catch (MarshalException ex) {
                throw new IllegalStateException("Unreadable counter-signature", ex);
            }
        }
        return signature;
    }

    /** Writes the empty xades:CounterSignature element; the signature is signed into it afterwards. */
    @Override
    public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) {
        element = create(context, parent, nextSibling, XADES_NS, "CounterSignature");
        return element;
    }

    /**
     * Sign context of a counter-signature: the ds:Signature goes into the xades:CounterSignature element, and the
     * Ids known to the countersigned signature's context are known here too.
     */
    public static class DOMCounterSignContext extends DOMSignContext {

        public DOMCounterSignContext(KeySelector keySelector, Element counterSignature, DOMCryptoContext base) {
            super(keySelector, counterSignature);
            for (Iterator<Map.Entry<String, Element>> it = base.iterator(); it.hasNext(); ) {
                Element e = it.next().getValue();
                if (e.hasAttributeNS(null, "Id")) {
                    setIdAttributeNS(e, null, "Id");
                }
            }
            putNamespacePrefix(DS_NS, base.getNamespacePrefix(DS_NS, "ds"));
            putNamespacePrefix(XADES_NS, base.getNamespacePrefix(XADES_NS, "xades"));
            setURIDereferencer(base.getURIDereferencer());
            setBaseURI(base.getBaseURI());
        }
    }
}
