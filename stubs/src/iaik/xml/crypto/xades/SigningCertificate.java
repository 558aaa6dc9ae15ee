// Stand-in for IAIK's iaik.xml.crypto.xades.SigningCertificate (IAIK XML security can't be had): XAdES 1.3.2
// SigningCertificate, a list of xades:Cert.
package iaik.xml.crypto.xades;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import iaik.xml.crypto.xades.impl.dom.XAdESStructure;
import iaik.xml.crypto.xades.impl.dom.properties.CertIDImpl;

public class SigningCertificate extends XAdESStructure {

    private final List<CertID> certIDs;

    SigningCertificate(List<? extends CertID> certIDs) {
        this.certIDs = List.copyOf(certIDs);
    }

    static SigningCertificate unmarshal(Element e) throws MarshalException {
        List<CertID> ids = new ArrayList<>();
        for (Element c : children(e, XADES_NS, "Cert")) {
            ids.add(new CertIDImpl(c));
        }
        SigningCertificate sc = new SigningCertificate(ids);
        sc.element = e;
        return sc;
    }

    public List<CertID> getCertIDs() {
        return certIDs;
    }

    @Override
    public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        element = create(context, parent, nextSibling, XADES_NS, "SigningCertificate");
        for (CertID id : certIDs) {
            ((XAdESStructure) id).marshal(context, element, null);
        }
        return element;
    }
}
