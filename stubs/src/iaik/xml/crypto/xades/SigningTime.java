// Stand-in for IAIK's iaik.xml.crypto.xades.SigningTime (IAIK XML security can't be had): XAdES 1.3.2 SigningTime.
package iaik.xml.crypto.xades;

import java.util.Date;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import iaik.xml.crypto.xades.impl.dom.XAdESStructure;

public class SigningTime extends XAdESStructure {

    private final Date date;

    SigningTime(Date date) {
        this.date = new Date(date.getTime());
    }

    static SigningTime unmarshal(Element e) throws MarshalException {
        SigningTime st = new SigningTime(parseDate(e.getTextContent()));
        st.element = e;
        return st;
    }

    public Date getDate() {
        return new Date(date.getTime());
    }

    @Override
    public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) {
        element = create(context, parent, nextSibling, XADES_NS, "SigningTime");
        element.setTextContent(formatDate(date));
        return element;
    }
}
