// Stand-in for IAIK's iaik.asn1.structures.AlgorithmID (IAIK JCE can't be had): an algorithm identifier with its JCA name.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class AlgorithmID {

    public static final AlgorithmID sha1 = new AlgorithmID(new ObjectID("1.3.14.3.2.26"), "SHA-1");
    public static final AlgorithmID sha256 = new AlgorithmID(new ObjectID("2.16.840.1.101.3.4.2.1"), "SHA-256");

    private final ObjectID algorithm;
    private final String name;

    public AlgorithmID(ObjectID algorithm, String name) {
        this.algorithm = algorithm;
        this.name = name;
    }

    public ObjectID getAlgorithm() {
        return algorithm;
    }

    public String getImplementationName() {
        return name;
    }

    /** The JCA name of the algorithm, e.g. "SHA-256". */
    public String getName() {
        return name;
    }

    public AlgorithmIdentifier toASN1() {
        return new AlgorithmIdentifier(algorithm.toASN1(), DERNull.INSTANCE);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AlgorithmID && ((AlgorithmID) o).algorithm.equals(algorithm);
    }

    @Override
    public int hashCode() {
        return algorithm.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
