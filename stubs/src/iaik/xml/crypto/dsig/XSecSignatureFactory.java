// Stand-in for IAIK's DOM XMLSignatureFactory (IAIK XML security can't be had): hands the XML signature work on to
// Apache Santuario's JSR 105 factory and makes its signatures XAdESSignature.
package iaik.xml.crypto.dsig;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.XAdESSignature;

public class XSecSignatureFactory extends XMLSignatureFactory {

    /** Santuario's DOM factory doing the work. */
    private static final XMLSignatureFactory SANTUARIO = XMLSignatureFactory.getInstance("DOM", new XMLDSigRI());

    public XSecSignatureFactory() {
    }

    /** Santuario's references need its own digest method objects. */
    private static DigestMethod santuario(DigestMethod dm) {
        if (dm == null || dm.getClass().getName().startsWith("org.apache.")) {
            return dm;
        }
        try {
            return SANTUARIO.newDigestMethod(dm.getAlgorithm(), (DigestMethodParameterSpec) dm.getParameterSpec());
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException ex) {
            throw new IllegalArgumentException("Unsupported digest method " + dm.getAlgorithm(), ex);
        }
    }

    @Override
    public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki) {
        return newXMLSignature(si, ki, null, null, null);
    }

    @Override
    public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki, List<? extends XMLObject> objects, String id,
                                        String signatureValueId) {
        QualifyingProperties qp = null;
        if (objects != null) {
            for (XMLObject object : objects) {
                for (Object content : object.getContent()) {
                    if (content instanceof QualifyingProperties found) {
                        qp = found;
                    }
                }
            }
        }
        return new XAdESSignature(SANTUARIO.newXMLSignature(si, ki, objects, id, signatureValueId), qp, null, this);
    }

    @Override
    public Reference newReference(String uri, DigestMethod dm) {
        return SANTUARIO.newReference(uri, santuario(dm));
    }

    @Override
    public Reference newReference(String uri, DigestMethod dm, List<? extends Transform> transforms, String type,
                                  String id) {
        return SANTUARIO.newReference(uri, santuario(dm), transforms, type, id);
    }

    /** A reference whose digest is already known, e.g. of a detached file. */
    @Override
    public Reference newReference(String uri, DigestMethod dm, List<? extends Transform> transforms, String type,
                                  String id, byte[] digestValue) {
        return SANTUARIO.newReference(uri, santuario(dm), transforms, type, id, digestValue);
    }

    @Override
    public Reference newReference(String uri, DigestMethod dm, List<? extends Transform> appliedTransforms,
                                  Data result, List<? extends Transform> transforms, String type, String id) {
        return SANTUARIO.newReference(uri, santuario(dm), appliedTransforms, result, transforms, type, id);
    }

    @Override
    public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List<? extends Reference> references) {
        return SANTUARIO.newSignedInfo(cm, sm, references);
    }

    @Override
    public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List<? extends Reference> references,
                                    String id) {
        return SANTUARIO.newSignedInfo(cm, sm, references, id);
    }

    @Override
    public XMLObject newXMLObject(List<? extends XMLStructure> content, String id, String mimeType, String encoding) {
        return SANTUARIO.newXMLObject(content, id, mimeType, encoding);
    }

    @Override
    public Manifest newManifest(List<? extends Reference> references) {
        return SANTUARIO.newManifest(references);
    }

    @Override
    public Manifest newManifest(List<? extends Reference> references, String id) {
        return SANTUARIO.newManifest(references, id);
    }

    @Override
    public SignatureProperty newSignatureProperty(List<? extends XMLStructure> content, String target, String id) {
        return SANTUARIO.newSignatureProperty(content, target, id);
    }

    @Override
    public SignatureProperties newSignatureProperties(List<? extends SignatureProperty> properties, String id) {
        return SANTUARIO.newSignatureProperties(properties, id);
    }

    @Override
    public DigestMethod newDigestMethod(String algorithm, DigestMethodParameterSpec params)
            throws NoSuchAlgorithmException {
        if (!DigestMethodImpl.isSupported(algorithm)) {
            throw new NoSuchAlgorithmException("Unsupported digest method " + algorithm);
        }
        return new DigestMethodImpl(algorithm, params);
    }

    @Override
    public SignatureMethod newSignatureMethod(String algorithm, SignatureMethodParameterSpec params)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return SANTUARIO.newSignatureMethod(algorithm, params);
    }

    @Override
    public Transform newTransform(String algorithm, TransformParameterSpec params)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return SANTUARIO.newTransform(algorithm, params);
    }

    @Override
    public Transform newTransform(String algorithm, XMLStructure params)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return SANTUARIO.newTransform(algorithm, params);
    }

    @Override
    public CanonicalizationMethod newCanonicalizationMethod(String algorithm, C14NMethodParameterSpec params)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return SANTUARIO.newCanonicalizationMethod(algorithm, params);
    }

    @Override
    public CanonicalizationMethod newCanonicalizationMethod(String algorithm, XMLStructure params)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return SANTUARIO.newCanonicalizationMethod(algorithm, params);
    }

    /** Reads the signature with Santuario and its QualifyingProperties, if any. */
    @Override
    public XMLSignature unmarshalXMLSignature(XMLValidateContext context) throws MarshalException {
        XMLSignature signature = SANTUARIO.unmarshalXMLSignature(context);
        Node node = context instanceof DOMValidateContext dvc ? dvc.getNode() : null;
        return xades(signature, node);
    }

    @Override
    public XMLSignature unmarshalXMLSignature(XMLStructure structure) throws MarshalException {
        XMLSignature signature = SANTUARIO.unmarshalXMLSignature(structure);
        return xades(signature, structure instanceof DOMStructure ds ? ds.getNode() : null);
    }

    private XAdESSignature xades(XMLSignature signature, Node node) throws MarshalException {
        QualifyingProperties qp = null;
        for (Object o : signature.getObjects()) {
            for (Object content : ((XMLObject) o).getContent()) {
                if (content instanceof DOMStructure ds && ds.getNode() instanceof Element e
                        && QualifyingProperties.isQualifyingProperties(e)) {
                    qp = QualifyingProperties.unmarshal(e, this);
                }
            }
        }
        return new XAdESSignature(signature, qp, node instanceof Element e ? e : null, this);
    }

    @Override
    public boolean isFeatureSupported(String feature) {
        return SANTUARIO.isFeatureSupported(feature);
    }

    @Override
    public URIDereferencer getURIDereferencer() {
        return SANTUARIO.getURIDereferencer();
    }
}
