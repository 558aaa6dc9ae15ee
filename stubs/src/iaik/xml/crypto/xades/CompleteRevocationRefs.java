// Stand-in for IAIK's iaik.xml.crypto.xades.CompleteRevocationRefs (IAIK XML security can't be had): XAdES 1.3.2
// CompleteRevocationRefs (CRLRefs written and read, OCSPRefs read).
package iaik.xml.crypto.xades;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import iaik.xml.crypto.xades.impl.dom.XAdESStructure;

public class CompleteRevocationRefs extends XAdESStructure {

    private final List<CRLRef> crlRefs;
    private final List<OCSPRef> ocspRefs;
    private final String id;

    CompleteRevocationRefs(List<CRLRef> crlRefs, List<OCSPRef> ocspRefs, String id) {
        this.crlRefs = crlRefs == null ? null : List.copyOf(crlRefs);
        this.ocspRefs = ocspRefs == null ? null : List.copyOf(ocspRefs);
        this.id = id;
    }

    static CompleteRevocationRefs unmarshal(Element e) throws MarshalException {
        Element crls = child(e, XADES_NS, "CRLRefs");
        Element ocsps = child(e, XADES_NS, "OCSPRefs");
        List<CRLRef> crlRefs = null;
        if (crls != null) {
            crlRefs = new ArrayList<>();
            for (Element c : children(crls, XADES_NS, "CRLRef")) {
                crlRefs.add(CRLRef.unmarshal(c));
            }
        }
        List<OCSPRef> ocspRefs = null;
        if (ocsps != null) {
            ocspRefs = new ArrayList<>();
            for (Element c : children(ocsps, XADES_NS, "OCSPRef")) {
                ocspRefs.add(OCSPRef.unmarshal(c));
            }
        }
        CompleteRevocationRefs crr = new CompleteRevocationRefs(crlRefs, ocspRefs, attribute(e, "Id"));
        crr.element = e;
        return crr;
    }

    public List<CRLRef> getCRLRefs() {
        return crlRefs;
    }

    public List<OCSPRef> getOCSPRefs() {
        return ocspRefs;
    }

    public String getId() {
        return id;
    }

    @Override
    public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        element = create(context, parent, nextSibling, XADES_NS, "CompleteRevocationRefs");
        setId(context, element, id);
        if (crlRefs != null && !crlRefs.isEmpty()) {
            Element refs = xades(context, element, "CRLRefs");
            for (CRLRef r : crlRefs) {
                r.marshal(context, refs, null);
            }
        }
        if (ocspRefs != null && !ocspRefs.isEmpty()) {
            Element refs = xades(context, element, "OCSPRefs");
            for (OCSPRef r : ocspRefs) {
                r.marshal(context, refs, null);
            }
        }
        return element;
    }
}
