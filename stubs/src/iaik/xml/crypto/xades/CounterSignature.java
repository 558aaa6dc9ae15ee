// Stand-in for IAIK's iaik.xml.crypto.xades.CounterSignature (IAIK XML security can't be had): XAdES 1.3.2
// CounterSignature, holding the ds:Signature over the countersigned SignatureValue.
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.XMLSignature;

public interface CounterSignature extends XMLStructure {

    XMLSignature getSignature();
}
