// Stand-in for IAIK's iaik.xml.crypto.xades.CompleteCertificateRefs (IAIK XML security can't be had): XAdES
// 1.3.2 CompleteCertificateRefs (CertRefs of xades:Cert).
package iaik.xml.crypto.xades;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import iaik.xml.crypto.xades.impl.dom.XAdESStructure;
import iaik.xml.crypto.xades.impl.dom.properties.CertIDImpl;

public class CompleteCertificateRefs extends XAdESStructure {

    private final List<CertID> certRefs;
    private final String id;

    CompleteCertificateRefs(List<? extends CertID> certRefs, String id) {
        this.certRefs = List.copyOf(certRefs);
        this.id = id;
    }

    static CompleteCertificateRefs unmarshal(Element e) throws MarshalException {
        List<CertID> refs = new ArrayList<>();
        Element certRefs = required(e, XADES_NS, "CertRefs");
        for (Element c : children(certRefs, XADES_NS, "Cert")) {
            refs.add(new CertIDImpl(c));
        }
        CompleteCertificateRefs ccr = new CompleteCertificateRefs(refs, attribute(e, "Id"));
        ccr.element = e;
        return ccr;
    }

    public List<CertID> getCertRefs() {
        return certRefs;
    }

    public String getId() {
        return id;
    }

    @Override
    public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        element = create(context, parent, nextSibling, XADES_NS, "CompleteCertificateRefs");
        setId(context, element, id);
        Element refs = xades(context, element, "CertRefs");
        for (CertID c : certRefs) {
            ((XAdESStructure) c).marshal(context, refs, null);
        }
        return element;
    }
}
