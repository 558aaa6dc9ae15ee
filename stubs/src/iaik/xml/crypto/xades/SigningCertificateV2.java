// Stand-in for IAIK's iaik.xml.crypto.xades.SigningCertificateV2 (IAIK XML security can't be had): the XAdES
// SigningCertificateV2 property (1.3.2 namespace), a list of CertIDTypeV2.
package iaik.xml.crypto.xades;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import iaik.xml.crypto.xades.impl.dom.XAdESStructure;

public class SigningCertificateV2 extends XAdESStructure {

    private final List<CertIDV2> certIDs;

    SigningCertificateV2(List<CertIDV2> certIDs) {
        this.certIDs = List.copyOf(certIDs);
    }

    static SigningCertificateV2 unmarshal(Element e) throws MarshalException {
        List<CertIDV2> ids = new ArrayList<>();
        for (Element c : children(e, XADES_NS, "Cert")) {
            ids.add(new CertIDV2(c));
        }
        SigningCertificateV2 sc = new SigningCertificateV2(ids);
        sc.element = e;
        return sc;
    }

    public List<CertIDV2> getCertIDs() {
        return certIDs;
    }

    @Override
    public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        element = create(context, parent, nextSibling, XADES_NS, "SigningCertificateV2");
        for (CertIDV2 id : certIDs) {
            id.marshal(context, element, null);
        }
        return element;
    }
}
