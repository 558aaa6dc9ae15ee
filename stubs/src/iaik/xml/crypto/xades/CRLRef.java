// Stand-in for IAIK's iaik.xml.crypto.xades.CRLRef (IAIK XML security can't be had): XAdES 1.3.2 CRLRef
// (DigestAlgAndValue over the DER CRL, CRLIdentifier).
package iaik.xml.crypto.xades;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import iaik.xml.crypto.xades.impl.dom.XAdESStructure;

public class CRLRef extends XAdESStructure {

    private final DigestAlgAndValue digestAlgAndValue;
    private final CRLIdentifier crlIdentifier;

    CRLRef(CRLIdentifier crlIdentifier, DigestAlgAndValue digestAlgAndValue) {
        this.crlIdentifier = crlIdentifier;
        this.digestAlgAndValue = digestAlgAndValue;
    }

    /** Digests the encoded CRL read from the stream, which is closed. */
    static CRLRef of(CRLIdentifier crlIdentifier, DigestMethod digestMethod, InputStream crl) {
        try (InputStream in = crl) {
            return new CRLRef(crlIdentifier, DigestAlgAndValue.of(digestMethod, in.readAllBytes()));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    static CRLRef unmarshal(Element e) throws MarshalException {
        Element id = child(e, XADES_NS, "CRLIdentifier");
        CRLRef ref = new CRLRef(id == null ? null : CRLIdentifier.unmarshal(id),
                DigestAlgAndValue.unmarshal(required(e, XADES_NS, "DigestAlgAndValue")));
        ref.element = e;
        return ref;
    }

    public CRLIdentifier getCRLIdentifier() {
        return crlIdentifier;
    }

    @Override
    public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) {
        element = create(context, parent, nextSibling, XADES_NS, "CRLRef");
        digestAlgAndValue.marshal(context, element, "DigestAlgAndValue");
        if (crlIdentifier != null) {
            crlIdentifier.marshal(context, element, null);
        }
        return element;
    }
}
