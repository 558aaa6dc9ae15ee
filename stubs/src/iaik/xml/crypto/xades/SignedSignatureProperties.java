// Stand-in for IAIK's iaik.xml.crypto.xades.SignedSignatureProperties (IAIK XML security can't be had): XAdES
// 1.3.2 SignedSignatureProperties with SigningTime and SigningCertificate or SigningCertificateV2.
package iaik.xml.crypto.xades;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import iaik.xml.crypto.xades.impl.dom.XAdESStructure;

public class SignedSignatureProperties extends XAdESStructure {

    private final SigningTime signingTime;
    private final SigningCertificate signingCertificate;
    private final SigningCertificateV2 signingCertificateV2;
    private final String id;

    SignedSignatureProperties(SigningTime signingTime, SigningCertificate signingCertificate,
                              SigningCertificateV2 signingCertificateV2, String id) {
        this.signingTime = signingTime;
        this.signingCertificate = signingCertificate;
        this.signingCertificateV2 = signingCertificateV2;
        this.id = id;
    }

    static SignedSignatureProperties unmarshal(Element e) throws MarshalException {
        Element st = child(e, XADES_NS, "SigningTime");
        Element sc = child(e, XADES_NS, "SigningCertificate");
        Element sc2 = child(e, XADES_NS, "SigningCertificateV2");
        SignedSignatureProperties ssp = new SignedSignatureProperties(
                st == null ? null : SigningTime.unmarshal(st),
                sc == null ? null : SigningCertificate.unmarshal(sc),
                sc2 == null ? null : SigningCertificateV2.unmarshal(sc2),
                attribute(e, "Id"));
        ssp.element = e;
        return ssp;
    }

    public SigningTime getSigningTime() {
        return signingTime;
    }

    public SigningCertificate getSigningCertificate() {
        return signingCertificate;
    }

    public SigningCertificateV2 getSigningCertificateV2() {
        return signingCertificateV2;
    }

    public String getId() {
        return id;
    }

    @Override
    public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        element = create(context, parent, nextSibling, XADES_NS, "SignedSignatureProperties");
        setId(context, element, id);
        if (signingTime != null) {
            signingTime.marshal(context, element, null);
        }
        if (signingCertificate != null) {
            signingCertificate.marshal(context, element, null);
        }
        if (signingCertificateV2 != null) {
            signingCertificateV2.marshal(context, element, null);
        }
        return element;
    }
}
