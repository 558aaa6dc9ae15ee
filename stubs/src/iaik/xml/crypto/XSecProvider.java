// Stand-in for IAIK's iaik.xml.crypto.XSecProvider (IAIK XML security can't be had): a JCA provider named "XMLDSig"
// offering XMLSignatureFactory and KeyInfoFactory "DOM", the XML signature work handed on to Apache Santuario.
package iaik.xml.crypto;

import java.security.Provider;
import java.security.Security;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.crypto.XMLCryptoContext;

import iaik.xml.crypto.dsig.XSecSignatureFactory;

public class XSecProvider extends Provider {

    private static final long serialVersionUID = 1L;

    /** Context property through which Santuario's signature methods take the JCA provider to use. */
    static final String SIGNATURE_PROVIDER = "org.jcp.xml.dsig.internal.dom.SignatureProvider";

    /** Service key ("Signature.SHA256withRSA") to the name of the JCA provider doing that signature. */
    private static final Map<String, String> DELEGATION = new ConcurrentHashMap<>();

    /** XML signature method URIs and their JCA signature names. */
    private static final Map<String, String> SIGNATURE_ALGORITHMS = Map.of(
            "http://www.w3.org/2000/09/xmldsig#rsa-sha1", "SHA1withRSA",
            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", "SHA256withRSA",
            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384", "SHA384withRSA",
            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512", "SHA512withRSA",
            "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256", "SHA256withECDSA",
            "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384", "SHA384withECDSA",
            "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512", "SHA512withECDSA");

    public XSecProvider() {
        super("XMLDSig", "1.0", "XML signatures and XAdES properties over Apache Santuario");
        putService(new Service(this, "XMLSignatureFactory", "DOM", XSecSignatureFactory.class.getName(), null, null));
        putService(new Service(this, "KeyInfoFactory", "DOM",
                "org.apache.jcp.xml.dsig.internal.dom.DOMKeyInfoFactory", null, null));
    }

    /**
     * @param serviceKey   e.g. "Signature.SHA256withRSA"
     * @param providerName name of the installed JCA provider that computes and checks that signature
     */
    public static void setDelegationProvider(String serviceKey, String providerName) {
        DELEGATION.put(serviceKey, providerName);
    }

    /**
     * Puts the delegation provider for the given signature method, if one is named and installed,
     * into the context, so the signature value is computed or checked with it.
     */
    public static void delegate(XMLCryptoContext context, String signatureMethod) {
        String jca = SIGNATURE_ALGORITHMS.get(signatureMethod);
        String name = jca == null ? null : DELEGATION.get("Signature." + jca);
        Provider provider = name == null ? null : Security.getProvider(name);
        if (provider != null) {
            context.setProperty(SIGNATURE_PROVIDER, provider);
        }
    }
}
