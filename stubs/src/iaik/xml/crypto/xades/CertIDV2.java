// Stand-in for IAIK's iaik.xml.crypto.xades.CertIDV2 (IAIK XML security can't be had): XAdES CertIDTypeV2
// (CertDigest, IssuerSerialV2 = base64 DER IssuerSerial of RFC 5035), encoded with BouncyCastle.
package iaik.xml.crypto.xades;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import iaik.xml.crypto.xades.impl.dom.XAdESStructure;
import iaik.xml.crypto.xades.impl.dom.properties.CertIDImpl;

public class CertIDV2 extends XAdESStructure {

    private final String uri;
    private final DigestAlgAndValue certDigest;
    /** DER IssuerSerial, or null. */
    private final byte[] issuerSerialV2;

    CertIDV2(String uri, X509Certificate certificate, DigestMethod digestMethod, boolean withIssuerSerial) {
        this.uri = uri;
        this.certDigest = DigestAlgAndValue.of(digestMethod, CertIDImpl.encoded(certificate));
        try {
            this.issuerSerialV2 = !withIssuerSerial ? null : new IssuerSerial(
                    X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded()),
                    certificate.getSerialNumber()).getEncoded(ASN1Encoding.DER);
        } catch (IOException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    CertIDV2(Element e) throws MarshalException {
        this.element = e;
        this.uri = attribute(e, "URI");
        this.certDigest = DigestAlgAndValue.unmarshal(required(e, XADES_NS, "CertDigest"));
        String is = text(e, XADES_NS, "IssuerSerialV2");
        try {
            this.issuerSerialV2 = is == null ? null : Base64.getMimeDecoder().decode(is);
        } catch (IllegalArgumentException ex) {
            throw new MarshalException("Bad IssuerSerialV2", ex);
        }
    }

    @Override
    public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        element = create(context, parent, nextSibling, XADES_NS, "Cert");
        if (uri != null) {
            element.setAttributeNS(null, "URI", uri);
        }
        certDigest.marshal(context, element, "CertDigest");
        if (issuerSerialV2 != null) {
            xades(context, element, "IssuerSerialV2", Base64.getEncoder().encodeToString(issuerSerialV2));
        }
        return element;
    }

    public String getURI() {
        return uri;
    }

    public DigestAlgAndValue getCertDigest() {
        return certDigest;
    }

    /** The decoded IssuerSerialV2 (first directory name of the issuer), or null without one. */
    public X509IssuerSerial getIssuerSerialV2() {
        if (issuerSerialV2 == null) {
            return null;
        }
        try {
            IssuerSerial is = IssuerSerial.getInstance(issuerSerialV2);
            String name = null;
            for (GeneralName gn : GeneralNames.getInstance(is.getIssuer()).getNames()) {
                if (name == null && gn.getTagNo() == GeneralName.directoryName) {
                    name = CertIDImpl.name(new X500Principal(X500Name.getInstance(gn.getName()).getEncoded()));
                }
            }
            return CertIDImpl.issuerSerial(name, is.getSerial().getValue());
        } catch (IOException | RuntimeException ex) {
            throw new IllegalStateException("Bad IssuerSerialV2", ex);
        }
    }
}
