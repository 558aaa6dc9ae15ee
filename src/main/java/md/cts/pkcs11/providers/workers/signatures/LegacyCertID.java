/*
 * Produces a XAdES CertID whose DOM is edited after the superclass has marshalled it, rewriting
 * only the issuer name text and leaving the digest and serial number as generated.
 */
package md.cts.pkcs11.providers.workers.signatures;

import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CertIDImpl;

import java.security.cert.X509Certificate;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * CertID that writes the issuer name attribute organizationIdentifier as its OID 2.5.4.97.
 */
public final class LegacyCertID extends CertIDImpl {

    /**
     *
     * @param x509Certificate certificate
     * @param digestMethod digest method specification
     */
    public LegacyCertID(final X509Certificate x509Certificate, final DigestMethodImpl digestMethod) {
        // The first superclass argument is always null here; only the certificate and digest
        // method come from the caller.
        super(null, x509Certificate, digestMethod);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Node marshal(final DOMCryptoContext context, final Node parent, final Node nextSibling) throws MarshalException {
        final Node certId = super.marshal(context, parent, nextSibling);
        final NodeList children = certId.getChildNodes();
        // Only direct children of the CertID element and of each IssuerSerial are searched,
        // matched by local name, so the namespace prefix does not matter.
        for (int i = 0; i < children.getLength(); i++) {
            final Node issuerSerial = children.item(i);
            if ("IssuerSerial".equals(issuerSerial.getLocalName())) {
                final NodeList parts = issuerSerial.getChildNodes();
                for (int j = 0; j < parts.getLength(); j++) {
                    final Node part = parts.item(j);
                    if ("X509IssuerName".equals(part.getLocalName())) {
                        part.setTextContent(part.getTextContent().replace("organizationIdentifier=", "2.5.4.97="));
                    }
                }
            }
        }
        return certId;
    }
}
