/*
 * Static byte helpers that join arrays and convert between bytes and upper-case hex through one
 * shared HexFormat.
 */
package cargo;

import java.io.ByteArrayOutputStream;
import java.util.HexFormat;

/**
 * Byte array helpers shared by the renewal code.
 */
public final class Rust {

    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    private Rust() {
    }

    /**
     * Joins the arrays in the given order. A null array adds nothing.
     */
    public static byte[] concatenateByteArrays(byte[]... arrays) {
        // Example: {1, 2}, null and {3} give {1, 2, 3}. No arguments, or only nulls, give an empty
        // array.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] array : arrays) {
            if (array != null) {
                out.writeBytes(array);
            }
        }
        return out.toByteArray();
    }

    /**
     * Parses hex digits of either case, two per byte. Malformed text throws
     * IllegalArgumentException.
     */
    public static byte[] hexToBytes(String hex) {
        // Example: "0aFF" gives {0x0A, (byte) 0xFF}. An odd number of digits also throws.
        return HEX.parseHex(hex);
    }

    /**
     * Upper-case hex, two digits per byte. A null array gives an empty string, so objects without
     * an id share one key.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        // Example: {0x0A, (byte) 0xFF} gives "0AFF".
        return HEX.formatHex(bytes);
    }
}
