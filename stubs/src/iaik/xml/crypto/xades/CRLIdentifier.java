// Stand-in for IAIK's iaik.xml.crypto.xades.CRLIdentifier (IAIK XML security can't be had): XAdES 1.3.2
// CRLIdentifier (URI attribute, Issuer, IssueTime, Number).
package iaik.xml.crypto.xades;

import java.math.BigInteger;
import java.util.Date;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import iaik.xml.crypto.xades.impl.dom.XAdESStructure;

public class CRLIdentifier extends XAdESStructure {

    private final String issuer;
    private final Date issueTime;
    private final BigInteger number;
    private final String uri;

    CRLIdentifier(String issuer, Date issueTime, BigInteger number, String uri) {
        this.issuer = issuer;
        this.issueTime = new Date(issueTime.getTime());
        this.number = number;
        this.uri = uri;
    }

    static CRLIdentifier unmarshal(Element e) throws MarshalException {
        String number = text(e, XADES_NS, "Number");
        try {
            CRLIdentifier id = new CRLIdentifier(text(e, XADES_NS, "Issuer"), parseDate(text(e, XADES_NS, "IssueTime")),
                    number == null ? null : new BigInteger(number), attribute(e, "URI"));
            id.element = e;
            return id;
        } catch (RuntimeException ex) {
            throw new MarshalException("Bad CRLIdentifier", ex);
        }
    }

    public String getIssuer() {
        return issuer;
    }

    public String getURI() {
        return uri;
    }

    @Override
    public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) {
        element = create(context, parent, nextSibling, XADES_NS, "CRLIdentifier");
        if (uri != null) {
            element.setAttributeNS(null, "URI", uri);
        }
        xades(context, element, "Issuer", issuer);
        xades(context, element, "IssueTime", formatDate(issueTime));
        if (number != null) {
            xades(context, element, "Number", number.toString());
        }
        return element;
    }
}
