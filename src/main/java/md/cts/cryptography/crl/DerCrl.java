/*
 * Parses a DER-encoded X.509 CRL once, in the constructor, checking its structure as it goes. It
 * records the offsets of the tbsCertList, the signature algorithm, the signature and the revoked
 * list into the shared der array instead of building objects. Later calls reuse those offsets:
 * verify streams the tbs bytes and the signature bits to a Bouncy Castle verifier, and
 * revocationDate rescans the revoked list for a serial number. Top-level extensions yield the
 * critical OIDs and the CRL number, and entry extensions yield at most one problem string. Any
 * structural error reaches callers of parse as a CRLException.
 */
package md.cts.cryptography.crl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.operator.ContentVerifier;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

public final class DerCrl
{
    /**
     * OID content bytes that entryExtensionProblem compares with Der.contentEquals; unlike
     * CRL_NUMBER, they are matched as raw encoded content, not as dotted strings.
     */
    private static final byte[] REASON_CODE = {0x55, 0x1D, 0x15};
    private static final byte[] HOLD_INSTRUCTION = {0x55, 0x1D, 0x17};
    private static final byte[] INVALIDITY_DATE = {0x55, 0x1D, 0x18};
    private static final byte[] CERTIFICATE_ISSUER = {0x55, 0x1D, 0x1D};
    private static final String CRL_NUMBER = "2.5.29.20";

    /**
     * The whole encoding, which parse does not copy; every Tlv field below is an offset into this
     * array, so the array must not change after construction.
     */
    private final byte[] der;
    private final Der.Tlv tbs;
    private final Der.Tlv signatureAlgorithm;
    private final Der.Tlv signature;
    private final X500Principal issuer;
    private final Date thisUpdate;
    private final Date nextUpdate;
    /**
     * The revokedCertificates SEQUENCE, or null when the field is absent; an empty list still
     * leaves a non-null element.
     */
    private final Der.Tlv revoked;
    private final int entries;
    private final Set<String> criticalExtensions;
    private final BigInteger crlNumber;
    /**
     * The first problem found in any entry extension, or null; later problems are not recorded.
     */
    private final String entryProblem;

    private DerCrl(final byte[] der) throws IOException
    {
        this.der = der;

        // The outer sequence must span the whole array, so trailing bytes are rejected rather than
        // ignored.
        final var outer = Der.expect(der, 0, der.length, Der.SEQUENCE);
        if (outer.end() != der.length)
            throw new IOException("Data after the CRL");

        tbs = Der.expect(der, outer.value(), outer.end(), Der.SEQUENCE);
        signatureAlgorithm = Der.expect(der, tbs.end(), outer.end(), Der.SEQUENCE);
        signature = Der.expect(der, signatureAlgorithm.end(), outer.end(), Der.BIT_STRING);
        if (signature.end() != outer.end())
            throw new IOException("Unexpected data in the CRL");
        // The first content byte of a BIT STRING is the unused-bits count, and it must be zero
        // with at least one byte present; verify relies on this when it skips that byte.
        if (signature.length() < 1 || der[signature.value()] != 0)
            throw new IOException("Malformed CRL signature");

        var position = tbs.value();
        var element = Der.read(der, position, tbs.end());

        // The version INTEGER is optional in tbsCertList, so it is skipped when present; the next
        // element must then be the inner signature algorithm.
        if (element.tag() == Der.INTEGER)
        {
            position = element.end();
            element = Der.read(der, position, tbs.end());
        }

        if (element.tag() != Der.SEQUENCE)
            throw new IOException("Malformed CRL signature algorithm");
        // The inner and outer algorithm identifiers are compared byte for byte on their full
        // encodings, tag and length included.
        if (!sameEncoding(element, signatureAlgorithm))
            throw new IOException("CRL signature algorithm differs from the one in tbsCertList");

        final var issuerName = Der.expect(der, element.end(), tbs.end(), Der.SEQUENCE);
        issuer = new X500Principal(Der.copy(der, issuerName));

        element = Der.read(der, issuerName.end(), tbs.end());
        thisUpdate = time(element);
        position = element.end();

        Date nextUpdate = null;
        Der.Tlv revoked = null;
        Der.Tlv extensions = null;

        // The remaining optional fields must come in the order nextUpdate, revokedCertificates,
        // [0] extensions, each at most once; the null checks reject a time after a sequence, a
        // sequence after extensions, and any duplicate. For example, a time followed by a SEQUENCE
        // and then [0] is accepted, but [0] followed by a SEQUENCE throws.
        while (position < tbs.end())
        {
            element = Der.read(der, position, tbs.end());
            if ((element.tag() == Der.UTC_TIME || element.tag() == Der.GENERALIZED_TIME)
                && nextUpdate == null && revoked == null && extensions == null)
                nextUpdate = time(element);
            else if (element.tag() == Der.SEQUENCE && revoked == null && extensions == null)
                revoked = element;
            else if (element.tag() == Der.CONTEXT_0 && extensions == null)
                extensions = element;
            else
                throw new IOException(String.format("Unexpected field %02X in tbsCertList", element.tag()));

            position = element.end();
        }

        this.nextUpdate = nextUpdate;
        this.revoked = revoked;

        final var criticalExtensions = new TreeSet<String>();
        BigInteger crlNumber = null;

        if (extensions != null)
        {
            // [0] is an explicit wrapper that must hold exactly one SEQUENCE of extensions and
            // nothing after it.
            final var sequence = Der.expect(der, extensions.value(), extensions.end(), Der.SEQUENCE);
            if (sequence.end() != extensions.end())
                throw new IOException("Malformed CRL extensions");

            for (position = sequence.value(); position < sequence.end(); )
            {
                final var extension = extension(position, sequence.end());
                final var oid = ASN1ObjectIdentifier.getInstance(Der.copy(der, extension.oid)).getId();

                if (extension.critical)
                    criticalExtensions.add(oid);

                // For CRL_NUMBER, the OCTET STRING content is decoded as a DER INTEGER of its own;
                // if the extension appears more than once, the last value wins.
                if (CRL_NUMBER.equals(oid))
                {
                    final var content = new byte[extension.value.length()];
                    System.arraycopy(der, extension.value.value(), content, 0, content.length);
                    crlNumber = ASN1Integer.getInstance(ASN1Primitive.fromByteArray(content)).getValue();
                }

                position = extension.end;
            }
        }

        this.criticalExtensions = Collections.unmodifiableSet(criticalExtensions);
        this.crlNumber = crlNumber;

        var entries = 0;
        String entryProblem = null;

        if (revoked != null)
        {
            // Each entry must have a non-empty serial and a valid revocation time, optionally
            // followed by an extensions SEQUENCE that fills the rest; the for-update counts each
            // entry after it is checked, so an empty list leaves zero.
            for (position = revoked.value(); position < revoked.end(); entries++)
            {
                final var entry = Der.expect(der, position, revoked.end(), Der.SEQUENCE);
                final var serialNumber = Der.expect(der, entry.value(), entry.end(), Der.INTEGER);
                if (serialNumber.length() == 0)
                    throw new IOException("Empty serial number in CRL entry");

                element = Der.read(der, serialNumber.end(), entry.end());
                if (element.tag() != Der.UTC_TIME && element.tag() != Der.GENERALIZED_TIME)
                    throw new IOException("Malformed revocation date in CRL entry");
                // Called only to validate the time; the result is discarded, and revocationDate
                // decodes it again on demand.
                time(element);

                if (element.end() < entry.end())
                {
                    final var entryExtensions = Der.expect(der, element.end(), entry.end(), Der.SEQUENCE);

                    if (entryExtensions.end() != entry.end())
                        throw new IOException("Unexpected data in CRL entry");

                    for (int entryPosition = entryExtensions.value(); entryPosition < entryExtensions.end(); )
                    {
                        final var extension = extension(entryPosition, entryExtensions.end());
                        // Scanning goes on after the first problem, so every later extension is
                        // still structurally validated.
                        if (entryProblem == null)
                            entryProblem = entryExtensionProblem(extension);
                        entryPosition = extension.end;
                    }
                }

                position = entry.end();
            }
        }

        this.entries = entries;
        this.entryProblem = entryProblem;
    }

    /**
     * IOException from the structural checks and runtime failures from the library and
     * X500Principal decoding both become a CRLException, with the original kept as its cause.
     */
    public static DerCrl parse(final byte[] der) throws CRLException
    {
        try
        {
            return new DerCrl(der);
        }
        catch (final IOException | RuntimeException e)
        {
            throw new CRLException("Malformed CRL: " + e.getMessage(), e);
        }
    }

    /**
     * Builds a verifier for the outer algorithm and key, then feeds it the exact tbsCertList
     * encoding starting at tbs.start(), header included. A failure to create the verifier becomes
     * a SignatureException, and so does a signature that does not match; the method reports
     * failure only by throwing.
     */
    public void verify(final PublicKey key) throws GeneralSecurityException
    {
        final ContentVerifier verifier;

        try
        {
            final var provider = new JcaContentVerifierProviderBuilder().build(key);
            verifier = provider.get(AlgorithmIdentifier.getInstance(Der.copy(der, signatureAlgorithm)));
        }
        catch (final OperatorCreationException | RuntimeException e)
        {
            throw new SignatureException("Unsupported CRL signature: " + e.getMessage(), e);
        }

        try (final var output = verifier.getOutputStream())
        {
            output.write(der, tbs.start(), tbs.encodedLength());
        }
        catch (final IOException e)
        {
            throw new SignatureException(e);
        }

        // Drops the unused-bits byte that the constructor required to be zero; for example, a BIT
        // STRING with 257 content bytes yields a 256-byte signature.
        final var value = new byte[signature.length() - 1];
        System.arraycopy(der, signature.value() + 1, value, 0, value.length);

        if (!verifier.verify(value))
            throw new SignatureException("CRL signature does not verify");
    }

    /**
     * Returns the earliest revocation date among entries whose serial equals serialNumber, or null
     * when there is no match or no revoked list. Entries are re-read from the stored offsets
     * rather than kept in memory, and duplicate serials resolve to their earliest date.
     */
    public Date revocationDate(final BigInteger serialNumber)
    {
        if (revoked == null)
            return null;

        // toByteArray gives the minimal two's-complement form, which sameInteger compares against
        // after it strips redundant sign bytes from the encoded serial.
        final var bytes = serialNumber.toByteArray();
        Date revocationDate = null;

        try
        {
            for (int position = revoked.value(); position < revoked.end(); )
            {
                final var entry = Der.read(der, position, revoked.end());
                final var serial = Der.read(der, entry.value(), entry.end());

                if (sameInteger(serial, bytes))
                {
                    final var date = time(Der.read(der, serial.end(), entry.end()));
                    if (revocationDate == null || date.before(revocationDate))
                        revocationDate = date;
                }

                position = entry.end();
            }
        }
        catch (final IOException e)
        {
            // The constructor already validated every entry, so a read failure here can only
            // follow a change to the der array.
            throw new IllegalStateException("CRL changed after parsing", e);
        }

        return revocationDate;
    }

    public X500Principal getIssuerX500Principal()
    {
        return issuer;
    }

    public Date getThisUpdate()
    {
        // Date is mutable, so a copy is returned; thisUpdate is never null because the constructor
        // requires it.
        return new Date(thisUpdate.getTime());
    }

    public Date getNextUpdate()
    {
        return nextUpdate == null ? null : new Date(nextUpdate.getTime());
    }

    public Set<String> getCriticalExtensionOIDs()
    {
        // Already unmodifiable, and ordered by TreeSet's string order of the dotted OIDs.
        return criticalExtensions;
    }

    public BigInteger getCrlNumber()
    {
        return crlNumber;
    }

    public String getEntryProblem()
    {
        return entryProblem;
    }

    public int getEntryCount()
    {
        return entries;
    }

    public int getEncodedLength()
    {
        return der.length;
    }

    public InputStream openEncoded()
    {
        // Each call returns a new stream that reads the same array from position zero.
        return new ByteArrayInputStream(der);
    }

    @Override
    public String toString()
    {
        return "CRL of " + issuer.getName() + " #" + crlNumber + ", thisUpdate " + thisUpdate
            + ", nextUpdate " + nextUpdate + ", " + entries + " entries, " + der.length + " bytes";
    }

    private record Extension(Der.Tlv oid, boolean critical, Der.Tlv value, int end)
    {
    }

    /**
     * Reads one Extension SEQUENCE at start: an OID, an optional BOOLEAN whose absence means not
     * critical, and an OCTET STRING that must end the sequence. The returned end lets callers step
     * to the next extension.
     */
    private Extension extension(final int start, final int end) throws IOException
    {
        final var sequence = Der.expect(der, start, end, Der.SEQUENCE);
        final var oid = Der.expect(der, sequence.value(), sequence.end(), Der.OID);

        var element = Der.read(der, oid.end(), sequence.end());
        var critical = false;

        if (element.tag() == Der.BOOLEAN)
        {
            if (element.length() != 1)
                throw new IOException("Malformed extension criticality");

            // Any nonzero byte counts as true, not only the DER value 0xFF.
            critical = der[element.value()] != 0;
            element = Der.read(der, element.end(), sequence.end());
        }

        if (element.tag() != Der.OCTET_STRING || element.end() != sequence.end())
            throw new IOException("Malformed extension");

        return new Extension(oid, critical, element, sequence.end());
    }

    /**
     * Returns a description when the entry extension is CERTIFICATE_ISSUER (critical or not), or
     * when it is critical and is none of REASON_CODE, INVALIDITY_DATE or HOLD_INSTRUCTION;
     * otherwise it returns null, so unknown non-critical extensions pass.
     */
    private String entryExtensionProblem(final Extension extension)
    {
        if (Der.contentEquals(der, extension.oid, CERTIFICATE_ISSUER))
            return "indirect CRL (entry certificateIssuer)";
        if (extension.critical && !Der.contentEquals(der, extension.oid, REASON_CODE)
            && !Der.contentEquals(der, extension.oid, INVALIDITY_DATE)
            && !Der.contentEquals(der, extension.oid, HOLD_INSTRUCTION))
            return "unsupported critical entry extension "
                + ASN1ObjectIdentifier.getInstance(Der.copy(der, extension.oid)).getId();

        return null;
    }

    private Date time(final Der.Tlv element) throws IOException
    {
        // Only UTCTime and GeneralizedTime tags are accepted, and library decoding failures are
        // rewrapped so callers see a single IOException type.
        if (element.tag() != Der.UTC_TIME && element.tag() != Der.GENERALIZED_TIME)
            throw new IOException("Malformed CRL time");

        try
        {
            return Time.getInstance(ASN1Primitive.fromByteArray(Der.copy(der, element))).getDate();
        }
        catch (final RuntimeException e)
        {
            throw new IOException("Malformed CRL time", e);
        }
    }

    /**
     * Compares two elements of der on their complete encodings from start, so equal content under
     * different length encodings counts as unequal.
     */
    private boolean sameEncoding(final Der.Tlv first, final Der.Tlv second)
    {
        if (first.encodedLength() != second.encodedLength())
            return false;

        for (int i = 0; i < first.encodedLength(); i++)
        {
            if (der[first.start() + i] != der[second.start() + i])
                return false;
        }

        return true;
    }

    /**
     * Matches an encoded INTEGER element against the minimal two's-complement bytes of a
     * BigInteger; a non-INTEGER element never matches.
     */
    private boolean sameInteger(final Der.Tlv element, final byte[] value)
    {
        if (element.tag() != Der.INTEGER)
            return false;

        var start = element.value();
        var end = element.end();
        // Skip redundant leading sign bytes so the content matches the minimal two's-complement form
        while (end - start > 1
            && ((der[start] == 0x00 && (der[start + 1] & 0x80) == 0)
            || (der[start] == (byte) 0xFF && (der[start + 1] & 0x80) != 0)))
            start++;

        // For example, content 00 00 7F loses both zero bytes because each is followed by a byte
        // with its high bit clear, which leaves 7F and matches 127's single byte 7F. Content 00 80
        // keeps both bytes and matches 128's encoding 00 80.
        if (end - start != value.length)
            return false;

        for (int i = 0; i < value.length; i++)
        {
            if (der[start + i] != value[i])
                return false;
        }

        return true;
    }
}
