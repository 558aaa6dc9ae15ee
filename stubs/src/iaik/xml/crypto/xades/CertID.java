// Stand-in for IAIK's iaik.xml.crypto.xades.CertID (IAIK XML security can't be had): XAdES 1.3.2 CertIDType.
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

public interface CertID extends XMLStructure {

    String getURI();

    DigestAlgAndValue getCertDigest();

    X509IssuerSerial getIssuerSerial();
}
