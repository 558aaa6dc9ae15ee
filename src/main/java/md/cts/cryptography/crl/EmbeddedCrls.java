/*
 * Extracts raw CRL encodings from a CMS SignedData blob, taking them from the [1] crls field and
 * from signer attributes whose type is ADBE_REVOCATION or REVOCATION_VALUES. fromCms walks the
 * SignedData fields and hands [1] to collect and each SET to signerInfos, which passes [0] and [1]
 * attribute lists to attributes. Every SEQUENCE found is copied out as a standalone array and is
 * not parsed further. Errors are logged, and the CRLs collected before the failure are returned.
 */
package md.cts.cryptography.crl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EmbeddedCrls
{
    private static final Logger logger = LoggerFactory.getLogger(EmbeddedCrls.class);
    /**
     * OID content bytes matched against attribute types; attributes of any other type are skipped.
     */
    private static final byte[] ADBE_REVOCATION = {0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x2F, 0x01,
        0x01, 0x08};
    private static final byte[] REVOCATION_VALUES = {0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01,
        0x09, 0x10, 0x02, 0x18};

    private EmbeddedCrls()
    {
    }

    /**
     * Never throws and never returns null: null or empty input gives an empty list, and malformed
     * data ends the walk with a warning while keeping the CRLs found up to that point.
     */
    public static List<byte[]> fromCms(final byte[] cms)
    {
        final var result = new ArrayList<byte[]>();
        if (cms == null || cms.length == 0)
            return result;

        try
        {
            final var contentInfo = Der.expect(cms, 0, cms.length, Der.SEQUENCE);
            final var type = Der.expect(cms, contentInfo.value(), contentInfo.end(), Der.OID);
            final var wrapped = Der.expect(cms, type.end(), contentInfo.end(), Der.CONTEXT_0);
            final var signedData = Der.expect(cms, wrapped.value(), wrapped.end(), Der.SEQUENCE);

            // Version, digestAlgorithms and encapContentInfo come first in a fixed order and are
            // stepped over by tag; the fields after them are examined in the loop.
            int position = signedData.value();

            // version
            position = Der.expect(cms, position, signedData.end(), Der.INTEGER).end();
            // digestAlgorithms
            position = Der.expect(cms, position, signedData.end(), Der.SET).end();
            // encapContentInfo
            position = Der.expect(cms, position, signedData.end(), Der.SEQUENCE).end();

            // Tags other than [1] and SET, such as [0] certificates, are stepped over by length.
            while (position < signedData.end())
            {
                final var field = Der.read(cms, position, signedData.end());

                if (field.tag() == Der.CONTEXT_1)
                    collect(cms, field, result);
                else if (field.tag() == Der.SET)
                    signerInfos(cms, field, result);

                position = field.end();
            }
        }
        catch (final IOException | RuntimeException e)
        {
            logger.warn("Cannot read the CRLs embedded in a signature: {}", e.getMessage());
        }

        return result;
    }

    /**
     * Inside each SignerInfo, a [0] (signed) or [1] (unsigned) field is read as an attribute list,
     * and all other fields are skipped.
     */
    private static void signerInfos(final byte[] cms, final Der.Tlv container, final List<byte[]> result)
        throws IOException
    {
        for (int position = container.value(); position < container.end(); )
        {
            final var signerInfo = Der.expect(cms, position, container.end(), Der.SEQUENCE);

            for (int field = signerInfo.value(); field < signerInfo.end(); )
            {
                final var element = Der.read(cms, field, signerInfo.end());
                if (element.tag() == Der.CONTEXT_0 || element.tag() == Der.CONTEXT_1)
                    attributes(cms, element, result);

                field = element.end();
            }

            position = signerInfo.end();
        }
    }

    private static void attributes(final byte[] cms, final Der.Tlv container, final List<byte[]> result)
        throws IOException
    {
        for (int position = container.value(); position < container.end(); )
        {
            final var attribute = Der.expect(cms, position, container.end(), Der.SEQUENCE);
            final var type = Der.expect(cms, attribute.value(), attribute.end(), Der.OID);

            if (Der.contentEquals(cms, type, ADBE_REVOCATION)
                || Der.contentEquals(cms, type, REVOCATION_VALUES))
            {
                final var values = Der.expect(cms, type.end(), attribute.end(), Der.SET);

                // Each attribute value must be a SEQUENCE; a [0] member within it wraps a SEQUENCE
                // whose CRLs go to collect, and members with other tags are skipped.
                for (int value = values.value(); value < values.end(); )
                {
                    final var crls = Der.expect(cms, value, values.end(), Der.SEQUENCE);
                    for (int crl = crls.value(); crl < crls.end(); )
                    {
                        final var item = Der.read(cms, crl, crls.end());
                        if (item.tag() == Der.CONTEXT_0)
                            collect(cms, Der.expect(cms, item.value(), item.end(), Der.SEQUENCE), result);

                        crl = item.end();
                    }

                    value = crls.end();
                }
            }

            position = attribute.end();
        }
    }

    /**
     * Copies each SEQUENCE directly inside container into result in encoding order and skips other
     * tags; a CRL found in several places is added each time.
     */
    private static void collect(final byte[] cms, final Der.Tlv container, final List<byte[]> result) throws IOException
    {
        for (int position = container.value(); position < container.end(); )
        {
            final var element = Der.read(cms, position, container.end());
            if (element.tag() == Der.SEQUENCE)
                result.add(Der.copy(cms, element));
            position = element.end();
        }
    }
}
