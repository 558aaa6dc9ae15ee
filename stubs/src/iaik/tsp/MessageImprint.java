// Stand-in for IAIK's iaik.tsp.MessageImprint (IAIK TSP can't be had): the hash algorithm and the hashed message of
// an RFC 3161 request or token, over BouncyCastle.
package iaik.tsp;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

public class MessageImprint {

    private final AlgorithmID hashAlgorithm;
    private final byte[] hashedMessage;

    public MessageImprint(AlgorithmID hashAlgorithm, byte[] hashedMessage) {
        this.hashAlgorithm = hashAlgorithm;
        this.hashedMessage = hashedMessage.clone();
    }

    MessageImprint(org.bouncycastle.asn1.tsp.MessageImprint imprint) {
        this(algorithmID(imprint.getHashAlgorithm().getAlgorithm()), imprint.getHashedMessage());
    }

    private static AlgorithmID algorithmID(ASN1ObjectIdentifier oid) {
        ObjectID id = new ObjectID(oid.getId());
        for (AlgorithmID known : new AlgorithmID[] {AlgorithmID.sha1, AlgorithmID.sha256}) {
            if (known.getAlgorithm().equals(id)) {
                return known;
            }
        }
        return new AlgorithmID(id, new DefaultAlgorithmNameFinder().getAlgorithmName(oid));
    }

    public AlgorithmID getHashAlgorithm() {
        return hashAlgorithm;
    }

    public byte[] getHashedMessage() {
        return hashedMessage.clone();
    }

    org.bouncycastle.asn1.tsp.MessageImprint toASN1() {
        return new org.bouncycastle.asn1.tsp.MessageImprint(hashAlgorithm.toASN1(), hashedMessage);
    }
}
