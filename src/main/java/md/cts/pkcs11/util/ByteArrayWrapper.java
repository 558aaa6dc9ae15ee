/*
 * Holds a byte array built from raw bytes, a PKCS#11 byte-array attribute, or a hex or Base64
 * string, and gives it back as raw bytes, hex text or Base64. Equality and hashing both use the
 * array content, so wrappers over equal bytes match. The byte-array constructor keeps the passed
 * array itself rather than a copy.
 */
package md.cts.pkcs11.util;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

public final class ByteArrayWrapper {

    private byte[] values;

    public ByteArrayWrapper(byte[] values) {
        this.values = values;
    }

    public ByteArrayWrapper(ByteArrayAttribute values) {
        this(values.getByteArrayValue());
    }

    public ByteArrayWrapper(String values, boolean base64) {
        if (base64) {
            this.values = Base64.getDecoder().decode(values);
        } else {
            this.values = HexFormat.of().parseHex(values);
        }
    }

    public void reverse() {
        // Builds a fresh array, so the earlier array is left unchanged.
        byte[] result = new byte[values.length];
        // With length 3, i=3 writes result[0]=values[2], and i=1 writes result[2]=values[0].
        for (int i = values.length; i > 0; i--) {
            result[values.length - i] = values[i - 1];
        }
        this.values = result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ByteArrayWrapper other = (ByteArrayWrapper) obj;
        return Arrays.equals(this.values, other.values);
    }

    public String asBase64() {
        return Base64.getEncoder().encodeToString(values);
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Yields 155 plus the content hash, matching equals.
        hash = 31 * hash + Arrays.hashCode(this.values);
        return hash;
    }

    @Override
    public String toString() {
        return HexFormat.of().formatHex(values);
    }

    public void store(OutputStream os) throws IOException {
        os.write(values);
    }

    public void storeBase64(OutputStream os) throws IOException {
        if (asBase64() != null) {
            os.write(asBase64().getBytes());
        }
    }

}
