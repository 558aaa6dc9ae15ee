// Stand-in for IAIK's iaik.xml.crypto.xades.SignaturePolicyIdentifier (IAIK XML security can't be had): the XAdES property type,
// never given a value by the callers (always null), so it has no members.
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

public interface SignaturePolicyIdentifier extends XMLStructure {
}
