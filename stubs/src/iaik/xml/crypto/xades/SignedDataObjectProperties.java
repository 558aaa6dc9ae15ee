// Stand-in for IAIK's iaik.xml.crypto.xades.SignedDataObjectProperties (IAIK XML security can't be had): XAdES
// 1.3.2 SignedDataObjectProperties holding DataObjectFormats.
package iaik.xml.crypto.xades;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import iaik.xml.crypto.xades.impl.dom.XAdESStructure;

public class SignedDataObjectProperties extends XAdESStructure {

    private final List<DataObjectFormat> dataObjectFormats;
    private final String id;

    SignedDataObjectProperties(List<DataObjectFormat> dataObjectFormats, String id) {
        this.dataObjectFormats = dataObjectFormats == null ? List.of() : List.copyOf(dataObjectFormats);
        this.id = id;
    }

    static SignedDataObjectProperties unmarshal(Element e) {
        List<DataObjectFormat> formats = new ArrayList<>();
        for (Element c : children(e, XADES_NS, "DataObjectFormat")) {
            formats.add(DataObjectFormat.unmarshal(c));
        }
        SignedDataObjectProperties sdop = new SignedDataObjectProperties(formats, attribute(e, "Id"));
        sdop.element = e;
        return sdop;
    }

    public List<DataObjectFormat> getDataObjectFormats() {
        return dataObjectFormats;
    }

    public String getId() {
        return id;
    }

    @Override
    public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) {
        element = create(context, parent, nextSibling, XADES_NS, "SignedDataObjectProperties");
        setId(context, element, id);
        for (DataObjectFormat dof : dataObjectFormats) {
            dof.marshal(context, element, null);
        }
        return element;
    }
}
