/*
 * Wraps one XML document, parsed from a file or created empty, and caches it in doc after the
 * first successful getDocument call. The constructor calls getDocument at once, so parse, I/O and
 * duplicate-Id errors surface when the object is built. After parsing, every element attribute
 * named Id is registered as a DOM ID, so getDataForId can resolve it with getElementById. The
 * remaining methods find ds:Signature elements by Id or by position, wrap a root signature in a
 * holder, remove signatures, and serialize the cached tree to a file.
 */
package md.cts.pkcs11.providers.workers.signatures;

import iaik.xml.crypto.XSecProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import md.cts.cryptography.xml.SecureXml;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class SignatureFile {

    /** Logger. */
    private static final Logger logger = LoggerFactory.getLogger(SignatureFile.class);

    /**
     * Null selects a new empty document instead of parsing a file.
     */
    private final File signatureFile;

    /**
     * Stays null until getDocument succeeds, and is reset to null when a duplicate Id is found.
     */
    private Document doc;

    /**
     * Resource key for the exception on a duplicate Id attribute.
     */
    static final String DUPLICATE_ID = "exception.signatures.verification.duplicate_id";

    public SignatureFile(File signatureFile) throws OperationFailedException {
        this.signatureFile = signatureFile;
        getDocument();
    }

    public SignatureFile() throws OperationFailedException {
        this(null);
    }
    
    public Document getDocument() throws OperationFailedException {
        
        // Later calls return the cached tree without rereading the file, so in-memory edits
        // survive until writeToFile.
        if (doc != null){
            return doc;
        }
        logger.info("build Document");
        FileInputStream fis = null;
        
        try {
            DocumentBuilderFactory dbf = SecureXml.documentBuilderFactory();
            if (signatureFile != null) {
                fis = new FileInputStream(signatureFile);
                doc = dbf.newDocumentBuilder().parse(fis);
                // The stream is closed here and again in finally; closing an already closed stream
                // has no effect.
                fis.close();
            }
            else {
                doc = dbf.newDocumentBuilder().newDocument();
            }
        }
        catch (SAXException ex) {
            logger.error("Error reading file. Problem with XML data" + signatureFile, ex);
            throw new OperationFailedException(ex);
        }
        catch (FileNotFoundException ex) {
            logger.error("Error reading file. The file doesn't seem to exist" + signatureFile, ex);
            throw new OperationFailedException("exception.general.file_not_found", ex);
        }
        catch (IOException ex) {
            logger.error("Error reading file." + signatureFile, ex);
            throw new OperationFailedException("exception.general.io_exception", ex);
        }
        catch (ParserConfigurationException ex) {
            logger.error("Error in XAdES parser configuration", ex);
            throw new OperationFailedException("exception.signature.xades_parsing_exception", ex);
        }
        finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception ex) {
                logger.error("", ex);
            }
        }

        // A new empty document has no document element, so the Id check is skipped for it.
        if (doc != null && doc.getDocumentElement() != null) {
            String duplicate = registerIds(doc.getDocumentElement());
            if (duplicate != null) {
                // Dropping the tree means a later call parses the file again and fails again,
                // rather than returning the rejected tree.
                doc = null;
                throw new OperationFailedException(DUPLICATE_ID,
                        new Exception("Duplicate Id '" + duplicate + "' in " + signatureFile));
            }
        }
        
        return doc;
    }

    /**
     * Register {@code Id}/{@code id} attributes and check for duplicates.
     *
     * @param root root element
     * @return null if no duplicates found, the id of an element which was found twice otherwise
     */
    private static String registerIds(final Element root) {
        final Set<String> seen = new HashSet<>();
        final Deque<Element> pending = new ArrayDeque<>();
        // An explicit stack replaces recursion, so deep nesting does not use up the call stack.
        pending.push(root);
        while (!pending.isEmpty()) {
            final Element el = pending.pop();
            if (el.hasAttribute("Id")) {
                // Only the exact name Id becomes a DOM ID attribute; lowercase id is checked for
                // duplicates but not registered.
                el.setIdAttribute("Id", true);
            }
            final NamedNodeMap attributes = el.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                final Node attribute = attributes.item(i);
                final String name = (attribute.getLocalName() != null) ? attribute.getLocalName() : attribute.getNodeName();
                // The name test ignores case and falls back to the node name when there is no
                // local name. Values must match exactly: id="a" on one element and Id="a" on a
                // later one report "a".
                if ("id".equalsIgnoreCase(name) && !seen.add(attribute.getNodeValue())) {
                    return attribute.getNodeValue();
                }
            }
            final NodeList children = el.getChildNodes();
            // Children are pushed in reverse so they are popped in document order, giving a
            // pre-order walk.
            for (int i = children.getLength() - 1; i >= 0; i--) {
                final Node child = children.item(i);
                if (child instanceof Element element) {
                    pending.push(element);
                }
            }
        }
        return null;
    }
    
    public Node getContainerNode() throws OperationFailedException {
        
        // Loads the document if this is the first access.
        getDocument();

        Element docElement = doc.getDocumentElement();
        if (docElement == null){
            // An empty document has no signatures, so the Document node itself is the container.
            return doc;
        }
        
        // The first Signature in document order whose parent is the root element or the Document
        // decides the result; nested signatures are skipped.
        NodeList nl = doc.getElementsByTagNameNS( XMLSignature.XMLNS, "Signature");
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            
            if (node instanceof Element signatureElement) {
                if (signatureElement.getParentNode().equals(docElement)) {
                    // Consider the document root to be the root node of the signature.
                    return docElement;
                } else if (signatureElement.getParentNode().equals(doc)) {
                    // Wrap the signature in a holder element and use that as the container.
                    Element newElement = doc.createElement("SignatureHolder");
                    // A signature whose parent is the Document is the root element. DOM allows
                    // only one root, so it must be detached before the holder is appended, and the
                    // holder becomes the new root.
                    doc.removeChild(signatureElement);
                    newElement.appendChild(signatureElement);
                    doc.appendChild(newElement);
                    return newElement;
                } else {
                    continue;
                }

            } else {
                continue;
            }
        }

        // Null means no Signature sits under the root element or the Document.
        return null;
    }

    public void writeToFile(File f) throws OperationFailedException{
        OutputStream os;
        try {
            // The file is opened before the transform, so a failure here leaves no stream to
            // close.
            os = new FileOutputStream(f);
        } catch (FileNotFoundException ex) {
            logger.error("", ex);
            throw new OperationFailedException("exception.general.io_exception_write", ex);
        }
        try {
            Transformer trans = SecureXml.transformerFactory().newTransformer();
            // An OperationFailedException from getDocument passes through unchanged, and finally
            // still closes the stream.
            trans.transform( new DOMSource(getDocument()), new StreamResult(os));
        }
        catch (TransformerException ex){
            logger.error("", ex);
            throw new OperationFailedException(ex);
        } finally {
            try {
                os.flush();
                os.close();
            } catch (IOException ex) {
                // Errors on flush or close are logged, not thrown.
                logger.error("", ex);
            }
        }
    }
    
    public SignatureInstance createNewSignature(XSecProvider xSecProvider) {
        return new SignatureInstance(xSecProvider, this);
    }

    public Node getSignatureContainingNode(String id) {
        // Reads doc directly and returns the first Signature in document order whose Id equals the
        // argument exactly, or null.
        NodeList nl = doc.getElementsByTagNameNS( XMLSignature.XMLNS, "Signature");
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node instanceof Element signatureElement) {
                if  (signatureElement.getAttribute("Id").equals(id)){
                    return signatureElement;
                }
            }
        }
        logger.info("SignatureContainingNode not found");
        return null;
    }
    
    public SignatureInstance getSignatureByID(XSecProvider xSecProvider, String id) throws OperationFailedException {
        Node node = getSignatureContainingNode(id);
        if (node == null){
            return null;
        }
        // A null lookup result is passed back to the caller, not raised as an exception.
        return new SignatureInstance(xSecProvider, node, this);

    }

    public List<SignatureInstance> getTopLevelSignatures(XSecProvider xSecProvider) throws OperationFailedException {
        
        List<SignatureInstance> topLevelSignatures = new ArrayList<>();

        Element docElement = doc.getDocumentElement();

        NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);

            if (node instanceof Element signatureElement) {
                // Make sure that we include only top level signatures
                if (!signatureElement.getParentNode().equals(doc)
                        && !signatureElement.getParentNode().equals(docElement)) {
                    continue;
                }
                topLevelSignatures.add(
                        new SignatureInstance(xSecProvider, signatureElement, this));
            }
        }

        return topLevelSignatures;
    }
    
    public void deleteSignature (String signatureReference) throws OperationFailedException {
        Node node = getSignatureContainingNode(signatureReference);
        Node parent;
        if (node == null) {
            // An unknown id is ignored without error.
            return;
        }
        else {
            parent = node.getParentNode();
            if (parent instanceof Element parentElement) {
                // The suffix test matches any prefix, such as xades:CounterSignature; the wrapper
                // is removed together with its signature, so no empty CounterSignature is left
                // behind.
                if (parentElement.getNodeName().endsWith("CounterSignature")) {
                    parent = parentElement.getParentNode();
                    node = parentElement;
                }
            }
        }
        try {
            parent.removeChild(node);
        } catch (DOMException ex) {
            throw new OperationFailedException(ex);
        }
    }    
    
    public String getDataForId(final String id) {
        // Only attributes registered as IDs are found, which includes each Id registered by
        // getDocument. The result concatenates the text of all descendants of the element.
        final Element el = doc.getElementById(id);
        return (el == null) ? null : el.getTextContent();
    } 
}
