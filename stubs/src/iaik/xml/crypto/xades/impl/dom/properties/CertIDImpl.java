// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.CertIDImpl (IAIK XML security can't be had):
// XAdES 1.3.2 xades:Cert (CertDigest over the DER certificate, IssuerSerial) as DOM.
package iaik.xml.crypto.xades.impl.dom.properties;

import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.DigestAlgAndValue;
import iaik.xml.crypto.xades.impl.dom.XAdESStructure;

public class CertIDImpl extends XAdESStructure implements CertID {

    /** Names for attribute types the RFC 2253 form would write as an OID. */
    private static final Map<String, String> NAMES = Map.of(
            "2.5.4.97", "organizationIdentifier",
            "2.5.4.5", "SERIALNUMBER",
            "2.5.4.4", "SURNAME",
            "2.5.4.42", "GIVENNAME",
            "1.2.840.113549.1.9.1", "E");

    private final String uri;
    private final DigestAlgAndValue certDigest;
    private final X509IssuerSerial issuerSerial;

    public CertIDImpl(String uri, X509Certificate certificate, DigestMethod digestMethod) {
        this.uri = uri;
        this.certDigest = DigestAlgAndValue.of(digestMethod, encoded(certificate));
        this.issuerSerial = issuerSerial(name(certificate.getIssuerX500Principal()), certificate.getSerialNumber());
    }

    /** Reads a xades:Cert element. */
    public CertIDImpl(Element e) throws MarshalException {
        this.element = e;
        this.uri = attribute(e, "URI");
        this.certDigest = DigestAlgAndValue.unmarshal(required(e, XADES_NS, "CertDigest"));
        Element is = required(e, XADES_NS, "IssuerSerial");
        try {
            this.issuerSerial = issuerSerial(text(is, DS_NS, "X509IssuerName"),
                    new BigInteger(text(is, DS_NS, "X509SerialNumber")));
        } catch (RuntimeException ex) {
            throw new MarshalException("Bad IssuerSerial", ex);
        }
    }

    public static byte[] encoded(X509Certificate certificate) {
        try {
            return certificate.getEncoded();
        } catch (CertificateEncodingException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    /** RFC 2253 form of a name, with organizationIdentifier and a few more written by name. */
    public static String name(X500Principal principal) {
        return principal.getName(X500Principal.RFC2253, NAMES);
    }

    public static X509IssuerSerial issuerSerial(String issuerName, BigInteger serialNumber) {
        return new X509IssuerSerial() {
            @Override
            public String getIssuerName() {
                return issuerName;
            }

            @Override
            public BigInteger getSerialNumber() {
                return serialNumber;
            }

            @Override
            public boolean isFeatureSupported(String feature) {
                return false;
            }
        };
    }

    @Override
    public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        element = create(context, parent, nextSibling, XADES_NS, "Cert");
        if (uri != null) {
            element.setAttributeNS(null, "URI", uri);
        }
        certDigest.marshal(context, element, "CertDigest");
        Element is = xades(context, element, "IssuerSerial");
        ds(context, is, "X509IssuerName", issuerSerial.getIssuerName());
        ds(context, is, "X509SerialNumber", issuerSerial.getSerialNumber().toString());
        return element;
    }

    @Override
    public String getURI() {
        return uri;
    }

    @Override
    public DigestAlgAndValue getCertDigest() {
        return certDigest;
    }

    @Override
    public X509IssuerSerial getIssuerSerial() {
        return issuerSerial;
    }
}
