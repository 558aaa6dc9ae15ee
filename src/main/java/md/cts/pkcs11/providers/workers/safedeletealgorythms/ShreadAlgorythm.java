/*
 * Holds an ordered list of byte arrays, empty at construction and handed out by reference through
 * getSeqList, with helpers that build arrays from int literals, from random bytes or by inverting
 * every bit of an existing array.
 */
package md.cts.pkcs11.providers.workers.safedeletealgorythms;

import java.util.LinkedList;
import java.util.Random;

public abstract class ShreadAlgorythm {

    protected final LinkedList<byte[]> seqList;

    public ShreadAlgorythm() {
        this.seqList = new LinkedList<>();
    }

    protected byte[] fill(int... bt){
        byte[] result = new byte[bt.length];
        for (int i = 0; i < bt.length; i++) {
            // The cast keeps only the low 8 bits, so 0x1FF and 0xFF both become (byte) 0xFF, which
            // is -1.
            result[i] = (byte) bt[i];
        }
        return result;
    }

    protected byte[] randomFill(int length){
        byte[] randomBytes = new byte[length];
        new Random().nextBytes(randomBytes);
        return randomBytes;
    }


    public LinkedList<byte[]> getSeqList() {
        return seqList;
    }

    public byte[] complementByteArray(byte[] originalArray) {

        byte[] tmpArr = new byte[originalArray.length];
        for (int i = 0; i < originalArray.length; i++) {
            // Bitwise NOT flips every bit, so 0x55 becomes 0xAA and 0x00 becomes 0xFF; the input
            // array is left unchanged.
            tmpArr[i] = (byte) ~originalArray[i];
        }
        return (tmpArr);
    }
}
