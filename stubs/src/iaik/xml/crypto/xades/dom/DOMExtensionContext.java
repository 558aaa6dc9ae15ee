// Stand-in for IAIK's iaik.xml.crypto.xades.dom.DOMExtensionContext (IAIK XML security can't be had): a DOM
// context for adding unsigned properties to a signature already signed or read, extending the context it came from.
package iaik.xml.crypto.xades.dom;

import java.util.Iterator;
import java.util.Map;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import iaik.xml.crypto.xades.impl.dom.properties.CounterSignatureImpl;

public class DOMExtensionContext extends DOMCryptoContext {

    private final DOMCryptoContext base;

    /** Takes over the base context's Ids, key selector, dereferencer and base URI; prefixes and properties fall back to it. */
    public DOMExtensionContext(DOMCryptoContext base) {
        this.base = base;
        for (Iterator<Map.Entry<String, Element>> it = base.iterator(); it.hasNext(); ) {
            Element e = it.next().getValue();
            if (e.hasAttributeNS(null, "Id")) {
                setIdAttributeNS(e, null, "Id");
            }
        }
        setKeySelector(base.getKeySelector());
        setURIDereferencer(base.getURIDereferencer());
        setBaseURI(base.getBaseURI());
    }

    @Override
    public String getNamespacePrefix(String namespaceURI, String defaultPrefix) {
        String own = super.getNamespacePrefix(namespaceURI, null);
        return own != null ? own : base.getNamespacePrefix(namespaceURI, defaultPrefix);
    }

    @Override
    public Object getProperty(String name) {
        Object own = super.getProperty(name);
        return own != null ? own : base.getProperty(name);
    }

    @Override
    public Object get(Object key) {
        Object own = super.get(key);
        return own != null ? own : base.get(key);
    }

    /**
     * The sign context for the counter-signature whose xades:CounterSignature element
     * {@code XAdESSignature.appendCounterSignature} has just added.
     *
     * @param parent the countersigned ds:Signature
     */
    public CounterSignatureImpl.DOMCounterSignContext createCounterSignContext(KeySelector keySelector, Node parent) {
        Element target = (Element) get(CounterSignatureImpl.PARENT_KEY);
        if (target == null || !isDescendant(target, parent)) {
            throw new IllegalStateException("No CounterSignature element appended to this signature");
        }
        return new CounterSignatureImpl.DOMCounterSignContext(keySelector, target, this);
    }

    private static boolean isDescendant(Node node, Node ancestor) {
        for (Node n = node; n != null; n = n.getParentNode()) {
            if (n == ancestor) {
                return true;
            }
        }
        return false;
    }
}
