package md.cts.cryptography.crl;

import java.io.IOException;
import java.util.Arrays;

/**
 * Bounds-checked reader for the small subset of DER needed to take a X.509 CRL apart.
 *
 * <p>Every length is checked against the container that holds it before it is used, and only
 * the definite lengths DER permits are accepted. A malformed input produces an
 * {@link java.io.IOException}.
 */
final class Der {

    static final int INTEGER = 0x02;

    static final int BIT_STRING = 0x03;

    static final int OCTET_STRING = 0x04;

    static final int OID = 0x06;

    static final int UTC_TIME = 0x17;

    static final int GENERALIZED_TIME = 0x18;

    static final int SEQUENCE = 0x30;

    static final int SET = 0x31;

    static final int BOOLEAN = 0x01;

    static final int CONTEXT_0 = 0xa0;

    static final int CONTEXT_1 = 0xa1;

    private Der() {
    }

    /** A tag, the content offsets and the end of one TLV. */
    record Tlv(int tag, int start, int value, int end) {

        /**
         * start is the tag offset, value the content offset and end is exclusive, so this is the
         * content length.
         */
        int length() {
            return end - value;
        }

        /** The header and the content, which is the encoding of the element itself. */
        int encodedLength() {
            return end - start;
        }
    }

    /**
     * Reads the TLV at {@code offset}, which must end no later than {@code limit}.
     *
     * <p>Multi-byte tag numbers are rejected.
     */
    static Tlv read(byte[] der, int offset, int limit) throws IOException {
        // A tag byte and one length byte must fit before limit, and limit must lie inside the
        // array.
        if (offset < 0 || offset + 2 > limit || limit > der.length) {
            throw new IOException("Truncated DER");
        }
        int tag = der[offset] & 0xFF;
        // Five low bits all set mark the high-tag-number form.
        if ((tag & 0x1F) == 0x1F) {
            throw new IOException("Multi-byte DER tags are not supported");
        }

        int position = offset + 1;
        int first = der[position++] & 0xFF;
        long length;
        if (first < 0x80) {
            length = first;
        } else {
            int octets = first & 0x7F;
            if (octets == 0) {
                throw new IOException("Indefinite length is not DER");
            }
            if (octets > 4 || position + octets > limit) {
                throw new IOException("Unsupported DER length");
            }
            // Examples: 81 7F is rejected because it fits the short form, 82 00 80 for its leading
            // zero; 81 80 gives 128.
            length = 0;
            for (int i = 0; i < octets; i++) {
                length = (length << 8) | (der[position++] & 0xFF);
            }
            // DER requires the shortest possible encoding.
            if (length < 0x80 || (octets > 1 && (der[position - octets] & 0xFF) == 0)) {
                throw new IOException("Non-minimal DER length");
            }
        }

        // Computed as a long so up to four length octets cannot wrap before the limit check; the
        // cast is safe once end is within limit.
        long end = position + length;
        if (end > limit) {
            throw new IOException("Truncated DER");
        }
        return new Tlv(tag, offset, position, (int) end);
    }

    /**
     * As {@link #read} but the element must carry {@code expectedTag}.
     */
    static Tlv expect(byte[] der, int offset, int limit, int expectedTag) throws IOException {
        Tlv tlv = read(der, offset, limit);
        if (tlv.tag() != expectedTag) {
            throw new IOException(String.format("Expected DER tag %02X, found %02X", expectedTag, tlv.tag()));
        }
        return tlv;
    }

    /** The whole encoded element. */
    static byte[] copy(byte[] der, Tlv tlv) {
        // Copies tag, length and content, from start to end.
        return Arrays.copyOfRange(der, tlv.start(), tlv.start() + tlv.encodedLength());
    }

    /**
     * Compares the content of an element to {@code expected} without copying it.
     */
    static boolean contentEquals(byte[] der, Tlv tlv, byte[] expected) {
        // Only the content is compared; the tag is not checked.
        if (tlv.length() != expected.length) {
            return false;
        }
        for (int i = 0; i < expected.length; i++) {
            if (der[tlv.value() + i] != expected[i]) {
                return false;
            }
        }
        return true;
    }

}
