// Stand-in for IAIK's iaik.xml.crypto.xades.XAdESSignature (IAIK XML security can't be had): an XML signature made
// and checked by Apache Santuario, with its XAdES 1.3.2 QualifyingProperties and the unsigned properties added later.
package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Element;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.xades.dom.DOMExtensionContext;
import iaik.xml.crypto.xades.impl.dom.XAdESStructure;
import iaik.xml.crypto.xades.impl.dom.properties.CounterSignatureImpl;
import iaik.xml.crypto.xades.timestamp.TimeStampProcessor;

public class XAdESSignature implements XMLSignature {

    private final XMLSignature signature;
    private final QualifyingProperties qualifyingProperties;
    private final XMLSignatureFactory factory;
    /** The ds:Signature element once signed or when read. */
    private Element element;

    /**
     * @param signature            the Santuario signature
     * @param qualifyingProperties its properties, or null
     * @param element              its ds:Signature element when read from a document
     */
    public XAdESSignature(XMLSignature signature, QualifyingProperties qualifyingProperties, Element element,
                          XMLSignatureFactory factory) {
        this.signature = signature;
        this.qualifyingProperties = qualifyingProperties;
        this.element = element;
        this.factory = factory;
    }

    public QualifyingProperties getQualifyingProperties() {
        return qualifyingProperties;
    }

    /** The factory this signature was made or read with. */
    public XMLSignatureFactory getFactory() {
        return factory;
    }

    private void delegate(XMLCryptoContext context) {
        XSecProvider.delegate(context, getSignedInfo().getSignatureMethod().getAlgorithm());
    }

    /** Marshals the signature with its QualifyingProperties and signs it with the delegation provider. */
    @Override
    public void sign(XMLSignContext context) throws MarshalException, XMLSignatureException {
        delegate(context);
        signature.sign(context);
        if (context instanceof DOMSignContext dsc) {
            for (Element e : XAdESStructure.children(dsc.getParent(), XAdESStructure.DS_NS, "Signature")) {
                if (getId() == null || getId().equals(XAdESStructure.attribute(e, "Id"))) {
                    element = e;
                }
            }
        }
    }

    @Override
    public boolean validate(XMLValidateContext context) throws XMLSignatureException {
        delegate(context);
        return signature.validate(context);
    }

    /**
     * Adds an empty xades:CounterSignature to the unsigned signature properties; the context's
     * {@code createCounterSignContext} then gives the context to sign the counter-signature into it.
     */
    public void appendCounterSignature(CounterSignature counterSignature, DOMExtensionContext context)
            throws XMLSignatureException, MarshalException {
        UnsignedSignatureProperties usp = unsignedSignatureProperties(context);
        usp.append((CounterSignatureImpl) counterSignature, context);
        context.put(CounterSignatureImpl.PARENT_KEY, ((CounterSignatureImpl) counterSignature).getElement());
    }

    /**
     * Gets the time-stamp token over the ds:SignatureValue from the TimeStampProcessor put in the context under
     * its class name, and adds the SignatureTimeStamp.
     */
    public void appendSignatureTimeStamp(SignatureTimeStamp timeStamp, DOMExtensionContext context)
            throws XMLSignatureException, MarshalException {
        UnsignedSignatureProperties usp = unsignedSignatureProperties(context);
        if (timeStamp.getTimeStampToken() == null) {
            Element sv = XAdESStructure.child(element, XAdESStructure.DS_NS, "SignatureValue");
            timeStamp.timeStamp(sv, (TimeStampProcessor) context.get(TimeStampProcessor.class.getName()));
        }
        usp.append(timeStamp, context);
    }

    /**
     * Adds the complete certificate and revocation references (XAdES-C). Attribute certificate and revocation
     * references are not supported and must be null.
     */
    public void appendValidationRefs(CompleteCertificateRefs certificateRefs, CompleteRevocationRefs revocationRefs,
                                     Object attributeCertificateRefs, Object attributeRevocationRefs,
                                     DOMExtensionContext context) throws XMLSignatureException, MarshalException {
        if (attributeCertificateRefs != null || attributeRevocationRefs != null) {
            throw new XMLSignatureException("Attribute certificate and revocation refs are not supported");
        }
        UnsignedSignatureProperties usp = unsignedSignatureProperties(context);
        if (certificateRefs != null) {
            usp.append(certificateRefs, context);
        }
        if (revocationRefs != null) {
            usp.append(revocationRefs, context);
        }
    }

    private UnsignedSignatureProperties unsignedSignatureProperties(DOMExtensionContext context)
            throws XMLSignatureException, MarshalException {
        if (qualifyingProperties == null || element == null) {
            throw new XMLSignatureException("Not a signed or read XAdES signature");
        }
        return qualifyingProperties.unsignedSignatureProperties(context);
    }

    @Override
    public KeyInfo getKeyInfo() {
        return signature.getKeyInfo();
    }

    @Override
    public SignedInfo getSignedInfo() {
        return signature.getSignedInfo();
    }

    @Override
    public List<XMLObject> getObjects() {
        return signature.getObjects();
    }

    @Override
    public String getId() {
        return signature.getId();
    }

    /** The signature value, checked with the delegation provider. */
    @Override
    public SignatureValue getSignatureValue() {
        SignatureValue value = signature.getSignatureValue();
        return new SignatureValue() {
            @Override
            public String getId() {
                return value.getId();
            }

            @Override
            public byte[] getValue() {
                return value.getValue();
            }

            @Override
            public boolean validate(XMLValidateContext context) throws XMLSignatureException {
                delegate(context);
                return value.validate(context);
            }

            @Override
            public boolean isFeatureSupported(String feature) {
                return value.isFeatureSupported(feature);
            }
        };
    }

    @Override
    public KeySelectorResult getKeySelectorResult() {
        return signature.getKeySelectorResult();
    }

    @Override
    public boolean isFeatureSupported(String feature) {
        return signature.isFeatureSupported(feature);
    }
}
