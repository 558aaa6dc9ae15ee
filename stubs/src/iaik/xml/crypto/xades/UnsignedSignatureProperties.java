// Stand-in for IAIK's iaik.xml.crypto.xades.UnsignedSignatureProperties (IAIK XML security can't be had): XAdES
// 1.3.2 UnsignedSignatureProperties (time-stamps, counter-signatures, complete certificate and revocation refs).
package iaik.xml.crypto.xades;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignatureFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import iaik.xml.crypto.xades.impl.dom.XAdESStructure;
import iaik.xml.crypto.xades.impl.dom.properties.CounterSignatureImpl;

public class UnsignedSignatureProperties extends XAdESStructure {

    private final String id;
    /** Properties in document order. */
    private final List<XAdESStructure> properties = new ArrayList<>();

    UnsignedSignatureProperties(String id) {
        this.id = id;
    }

    static UnsignedSignatureProperties unmarshal(Element e, XMLSignatureFactory factory) throws MarshalException {
        UnsignedSignatureProperties usp = new UnsignedSignatureProperties(attribute(e, "Id"));
        usp.element = e;
        for (Element c : children(e, XADES_NS, null)) {
            switch (c.getLocalName()) {
                case "SignatureTimeStamp" -> usp.properties.add(SignatureTimeStamp.unmarshal(c));
                case "CounterSignature" -> usp.properties.add(new CounterSignatureImpl(c, factory));
                case "CompleteCertificateRefs" -> usp.properties.add(CompleteCertificateRefs.unmarshal(c));
                case "CompleteRevocationRefs" -> usp.properties.add(CompleteRevocationRefs.unmarshal(c));
                default -> { }
            }
        }
        return usp;
    }

    /** Marshals the property at the end of this element and adds it. */
    void append(XAdESStructure property, DOMCryptoContext context) throws MarshalException {
        property.marshal(context, element, null);
        properties.add(property);
    }

    private <T> List<T> of(Class<T> type) {
        List<T> list = new ArrayList<>();
        for (XAdESStructure p : properties) {
            if (type.isInstance(p)) {
                list.add(type.cast(p));
            }
        }
        return Collections.unmodifiableList(list);
    }

    public List<SignatureTimeStamp> getSignatureTimeStamps() {
        return of(SignatureTimeStamp.class);
    }

    public List<CounterSignature> getCounterSignatures() {
        return of(CounterSignature.class);
    }

    public CompleteCertificateRefs getCompleteCertificateRefs() {
        List<CompleteCertificateRefs> list = of(CompleteCertificateRefs.class);
        return list.isEmpty() ? null : list.get(0);
    }

    public CompleteRevocationRefs getCompleteRevocationRefs() {
        List<CompleteRevocationRefs> list = of(CompleteRevocationRefs.class);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        element = create(context, parent, nextSibling, XADES_NS, "UnsignedSignatureProperties");
        setId(context, element, id);
        for (XAdESStructure p : properties) {
            p.marshal(context, element, null);
        }
        return element;
    }
}
