// Stand-in for IAIK's iaik.xml.crypto.xades.timestamp.TimeStampProcessor (IAIK XML security can't be had): what
// gets a time-stamp token over data, e.g. from a TSA.
package iaik.xml.crypto.xades.timestamp;

import javax.xml.crypto.OctetStreamData;

public interface TimeStampProcessor {

    TimeStampToken timeStamp(OctetStreamData data) throws TimeStampException;
}
