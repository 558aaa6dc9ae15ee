/*
 * Works on the raw bytes of a PDF and on PDFBox views of them. analyze loads the full file and
 * checks each signature's ByteRange against the bytes. Then, in the order in which the signed
 * ranges end, it loads each prefix as that signature's revision and compares it with the full file
 * through changes. Findings go into a Report rather than being thrown, and validate turns a report
 * that is not intact into its first failure. changes looks only at objects whose cross-reference
 * entries differ, and uses each object's role in the signed revision to decide which differences
 * are allowed.
 */
package md.cts.moldsign.pdf;

import static md.cts.moldsign.pdf.PdfIntegrityReasons.APPENDED;
import static md.cts.moldsign.pdf.PdfIntegrityReasons.BYTE_RANGE;
import static md.cts.moldsign.pdf.PdfIntegrityReasons.CHANGED;
import static md.cts.moldsign.pdf.PdfIntegrityReasons.CONTENTS;
import static md.cts.moldsign.pdf.PdfIntegrityReasons.NOT_IN_REVISION;
import static md.cts.moldsign.pdf.PdfIntegrityReasons.REVISION;
import static md.cts.moldsign.pdf.PdfIntegrityReasons.UNREADABLE;
import static md.cts.moldsign.pdf.PdfIntegrityReasons.message;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the structure around the signatures of a PDF. Each signature's ByteRange must cover its
 * whole revision except its own Contents, and the revision must hold that signature. What later
 * incremental updates change beyond new signatures, their fields and validation data (DSS) is a
 * modification. The cryptographic check of each signature is not done here.
 */
public final class PdfIntegrityValidator {

    private static final Logger logger = LoggerFactory.getLogger(PdfIntegrityValidator.class);

    /**
     * Each revision ends with this marker. Signed ranges must end at one, and appended looks for
     * the last one.
     */
    private static final byte[] EOF = "%%EOF".getBytes(StandardCharsets.US_ASCII);
    private static final COSName DSS = COSName.getPDFName("DSS");
    private static final COSName VRI = COSName.getPDFName("VRI");
    /**
     * Catalog keys a later update may change; the AcroForm is still checked separately by
     * acroForm.
     */
    private static final Set<COSName> CATALOG_FREE = Set.of(
            COSName.ACRO_FORM, DSS, COSName.getPDFName("Extensions"), COSName.METADATA);
    /**
     * Form keys a later update may change; Fields is still checked entry by entry by list.
     */
    private static final Set<COSName> ACRO_FORM_FREE = Set.of(COSName.FIELDS, COSName.SIG_FLAGS, COSName.DR);

    private PdfIntegrityValidator() {
    }

    /** All-or-nothing: returns only if every signature holds and nothing was modified. */
    public static void validate(byte[] document) throws IOException {
        // When the report is not intact, firstFailure is never null, because either failures has
        // an entry or modification is set.
        Report report = analyze(document);
        if (!report.isIntact()) {
            throw report.firstFailure();
        }
    }

    /**
     * Analyses every signature. Throws only if the file itself cannot be read; everything found
     * about the signatures is in the report.
     */
    public static Report analyze(byte[] document) throws IOException {
        Report report = new Report();
        // full is the document as it stands now. Each signature's revision is loaded separately
        // from a prefix of the same bytes.
        try (PDDocument full = PDDocument.load(document)) {
            Map<String, COSDictionary> signatures = signatureValues(full);
            Map<String, Long> ends = new HashMap<>();
            for (Map.Entry<String, COSDictionary> signature : signatures.entrySet()) {
                String name = signature.getKey();
                // Every signature is recorded here, even one whose ByteRange fails, so intact can
                // tell a failed signature from an unknown name.
                report.names.add(name);
                try {
                    // Only signatures that pass this check get an end, and only they take part in
                    // the revision checks below.
                    ends.put(name, signedEnd(name, signature.getValue(), document));
                } catch (IOException ex) {
                    report.failures.put(name, ex);
                }
            }
            // Computed once. Appended data counts as a change after every signature whose revision
            // otherwise matches the full document.
            String appended = appended(document);
            // Revision order, so the last modified signature is found last
            List<String> ordered = new ArrayList<>(ends.keySet());
            ordered.sort(Comparator.comparing(ends::get));
            for (String name : ordered) {
                // The cast stays in range, because signedEnd keeps the end within the length of
                // the byte array.
                int end = ends.get(name).intValue();
                // Example: for a revision ending in "%%EOF\r\n" at byte 170, a signed end of 170
                // or 168 passes, but 165 fails and that signature is checked no further.
                if (!endsRevision(document, end)) {
                    report.failures.put(name, new IOException(message(REVISION,
                            "the signed range of " + name + " ends at byte " + end + ", not at a %%EOF")));
                    continue;
                }
                // The prefix up to the signed end is loaded as a document of its own, so PDFBox
                // sees only what the signature covers.
                try (PDDocument revision = PDDocument.load(Arrays.copyOf(document, end))) {
                    COSDictionary own = signatureValues(revision).get(name);
                    // Matching by ByteRange ties the field found in the prefix to the same
                    // signature value as in the full file. A field of that name holding another
                    // value does not count.
                    if (own == null || !equal(own.getItem(COSName.BYTERANGE),
                            signatures.get(name).getItem(COSName.BYTERANGE))) {
                        report.failures.put(name, new IOException(message(NOT_IN_REVISION,
                                "the revision ending at byte " + end + " has no signature " + name)));
                        continue;
                    }
                    // Signed after a modification: an earlier modified signature's revision
                    // differs from this one beyond what signing adds
                    for (String before : report.modifiedAfter) {
                        // Each earlier modified revision is reloaded here. One disallowed
                        // difference is enough and ends the search.
                        try (PDDocument earlier = PDDocument.load(Arrays.copyOf(document, ends.get(before).intValue()))) {
                            if (changes(earlier, revision) != null) {
                                report.signedAfter.add(name);
                                break;
                            }
                        }
                    }
                    // Everything written after this revision is compared against it in a single
                    // step.
                    String change = changes(revision, full);
                    if (change == null) {
                        // Even when every object passes, trailing data that is not a PDF revision
                        // still counts as a change.
                        change = appended;
                    }
                    if (change != null) {
                        IOException modification = new IOException(message(CHANGED,
                                change + " after signature " + name));
                        report.modifiedAfter.add(name);
                        // Overwritten on each hit, so after the loop it describes the latest
                        // signature, in revision order, that a change follows.
                        report.modification = modification;
                        report.lastBeforeModification = name;
                    }
                } catch (IOException ex) {
                    logger.warn("Cannot read the revision of signature {}", name, ex);
                    // The detail keeps the parse error's message, and the error itself becomes the
                    // cause.
                    report.failures.put(name, new IOException(message(UNREADABLE,
                            "revision of " + name + ": " + ex.getMessage()), ex));
                }
            }
        }
        return report;
    }

    /** Signature fields with a value, by fully qualified name. */
    private static Map<String, COSDictionary> signatureValues(PDDocument document) {
        // The map is linked, so it keeps the field tree's order, which decides which ByteRange
        // failure firstFailure returns.
        Map<String, COSDictionary> result = new LinkedHashMap<>();
        // Passing null asks for no fixups, so the form is read as it is stored in the file.
        PDAcroForm form = document.getDocumentCatalog().getAcroForm(null);
        if (form != null) {
            for (PDField field : form.getFieldTree()) {
                // A signature field whose V is not a dictionary, such as an unsigned one, is left
                // out.
                if (field instanceof PDSignatureField
                        && field.getCOSObject().getDictionaryObject(COSName.V) instanceof COSDictionary value) {
                    result.put(field.getFullyQualifiedName(), value);
                }
            }
        }
        return result;
    }

    /**
     * Checks ByteRange [0 b c d]: the gap b..c must be exactly the hex string of the Contents.
     * Returns c + d, the end of the signed revision.
     */
    private static long signedEnd(String name, COSDictionary signature, byte[] document) throws IOException {
        COSArray range = signature.getCOSArray(COSName.BYTERANGE);
        long[] r = new long[4];
        // The loop stops at the first element that is not an integer by setting range to null. A
        // missing array, or one of another size, never enters the loop.
        for (int i = 0; range != null && range.size() == 4 && i < 4; i++) {
            if (!(range.getObject(i) instanceof COSInteger number)) {
                range = null;
            } else {
                r[i] = number.longValue();
            }
        }
        if (range == null || range.size() != 4) {
            throw new BrokenSignatureException(name, message(BYTE_RANGE, name + " has no ByteRange of four numbers"));
        }
        // The range must start at 0, its first part must not be empty, the gap must hold at least
        // "<>", and the second part must end inside the file. Example: [0 100 120 50] passes in a
        // file of at least 170 bytes.
        if (r[0] != 0 || r[1] <= 0 || r[2] < r[1] + 2 || r[3] < 0 || r[2] + r[3] > document.length) {
            throw new BrokenSignatureException(name, message(BYTE_RANGE,
                    name + " has ByteRange " + Arrays.toString(r) + " in a file of " + document.length + " bytes"));
        }
        // The casts stay in range, because both values are at most the file length, and a byte
        // array's length fits an int.
        int from = (int) r[1];
        int to = (int) r[2];
        byte[] gap = hex(document, from, to);
        if (gap == null) {
            throw new BrokenSignatureException(name, message(CONTENTS,
                    "the unsigned bytes " + from + ".." + to + " of " + name + " are not a hex string"));
        }
        // The raw gap, once decoded, must equal the parsed Contents byte for byte. For [0 100 120
        // 50] the gap is bytes 100 to 119, that is "<", 18 hex digits and ">", which decode to 9
        // bytes.
        if (!(signature.getDictionaryObject(COSName.CONTENTS) instanceof COSString contents)
                || !Arrays.equals(gap, contents.getBytes())) {
            throw new BrokenSignatureException(name, message(CONTENTS,
                    "the unsigned bytes of " + name + " are not its Contents"));
        }
        // Example: [0 100 120 50] gives 170.
        return r[2] + r[3];
    }

    /** Decodes &lt;hex&gt; spanning exactly from..to, or null. */
    private static byte[] hex(byte[] document, int from, int to) {
        // An even span with both brackets leaves an even number of digits, two per byte. signedEnd
        // has already ensured the span has at least two bytes.
        if (document[from] != '<' || document[to - 1] != '>' || (to - from) % 2 != 0) {
            return null;
        }
        byte[] result = new byte[(to - from - 2) / 2];
        for (int i = 0; i < result.length; i++) {
            // Character.digit accepts either case. Any other byte, white space included, makes the
            // whole gap invalid.
            int high = Character.digit(document[from + 1 + 2 * i], 16);
            int low = Character.digit(document[from + 2 + 2 * i], 16);
            if (high < 0 || low < 0) {
                return null;
            }
            // Example: "<0aFF>" spans 6 bytes and decodes to {0x0A, (byte) 0xFF}.
            result[i] = (byte) (high << 4 | low);
        }
        return result;
    }

    /** Whether end is just after a %%EOF marker and at most two end-of-line bytes. */
    private static boolean endsRevision(byte[] document, int end) {
        int p = end;
        // At most two line-end bytes are skipped, which covers "\r\n". The marker must then sit
        // directly before p.
        while (p > 0 && end - p < 2 && (document[p - 1] == '\n' || document[p - 1] == '\r')) {
            p--;
        }
        return p >= EOF.length && Arrays.equals(document, p - EOF.length, p, EOF, 0, EOF.length);
    }

    /** Describes bytes other than white space after the last %%EOF, or null. */
    private static String appended(byte[] document) {
        // Searches backward, so the last %%EOF in the file decides the result.
        for (int p = document.length - EOF.length; p >= 0; p--) {
            if (Arrays.equals(document, p, p + EOF.length, EOF, 0, EOF.length)) {
                for (int q = p + EOF.length; q < document.length; q++) {
                    // Bytes are sign-extended to int, so any byte above 127 counts as data.
                    // Example: a file ending in "%%EOF\nxyz" gives "3 bytes after the last %%EOF".
                    if (" \t\r\n\f\0".indexOf(document[q]) < 0) {
                        return (document.length - q) + " bytes after the last %%EOF";
                    }
                }
                return null;
            }
        }
        return "no %%EOF";
    }

    /**
     * The first change from the signed revision to the full document that is not a new
     * signature, its field and widget, or validation data; null if there is none. Objects are
     * compared by their cross-reference entries: only objects the later updates redefine are
     * looked at, each judged by its role in the signed revision.
     */
    private static String changes(PDDocument signed, PDDocument full) throws IOException {
        COSDocument before = signed.getDocument();
        COSDocument after = full.getDocument();
        // The roots are compared as references, by object number and generation.
        if (!equal(before.getTrailer().getItem(COSName.ROOT), after.getTrailer().getItem(COSName.ROOT))) {
            return "the document catalog was replaced";
        }
        // PDFBox maps each object key to its byte offset, or, for an object inside an object
        // stream, to the negated number of that stream.
        Map<COSObjectKey, Long> oldXref = before.getXrefTable();
        Map<COSObjectKey, Long> newXref = after.getXrefTable();
        Set<COSObjectKey> changed = new LinkedHashSet<>();
        for (Map.Entry<COSObjectKey, Long> entry : oldXref.entrySet()) {
            // An object's entry differs when a later update writes it again or drops it. An object
            // added only later is absent from oldXref and is not looked at here.
            if (!entry.getValue().equals(newXref.get(entry.getKey()))) {
                changed.add(entry.getKey());
            }
        }
        // An object kept in a redefined object stream (negative entry) changes with it
        for (Map.Entry<COSObjectKey, Long> entry : oldXref.entrySet()) {
            // Example: an entry of -12 means the object sits in stream 12 0. If that stream was
            // written again, the object is judged too.
            if (entry.getValue() < 0 && changed.contains(new COSObjectKey(-entry.getValue(), 0))) {
                changed.add(entry.getKey());
            }
        }
        if (changed.isEmpty()) {
            return null;
        }
        COSDictionary catalog = signed.getDocumentCatalog().getCOSObject();
        // free holds objects a later update may rewrite at will: the Info dictionary, the
        // catalog's Metadata and the parts of the DSS.
        Set<COSObjectKey> free = new HashSet<>();
        addKey(free, before.getTrailer().getItem(COSName.INFO));
        addKey(free, catalog.getItem(COSName.METADATA));
        addDss(free, catalog.getItem(DSS));
        // Roles are taken from the signed revision. key gives null for a direct value, and null
        // matches no key.
        COSObjectKey rootKey = key(before.getTrailer().getItem(COSName.ROOT));
        COSObjectKey acroFormKey = key(catalog.getItem(COSName.ACRO_FORM));
        COSBase acroForm = catalog.getDictionaryObject(COSName.ACRO_FORM);
        COSObjectKey fieldsKey = acroForm instanceof COSDictionary form ? key(form.getItem(COSName.FIELDS)) : null;
        Set<COSObjectKey> annotations = new HashSet<>();
        // Collects the Annots arrays of the signed revision's pages, where they are separate
        // objects.
        for (PDPage page : signed.getPages()) {
            addKey(annotations, page.getCOSObject().getItem(COSName.ANNOTS));
        }
        for (COSObjectKey key : changed) {
            if (free.contains(key)) {
                continue;
            }
            // A key missing from newXref means a later update dropped the object.
            if (!newXref.containsKey(key)) {
                return "object " + key + " was removed";
            }
            // The same key is read from both documents, giving two separate objects to compare.
            COSBase old = before.getObjectFromPool(key).getObject();
            COSBase now = after.getObjectFromPool(key).getObject();
            String change;
            if (key.equals(rootKey)) {
                // The catalog may differ only in its free keys. Its AcroForm is then checked here
                // as well, since a direct form has no key of its own.
                change = dictionary("the catalog", old, now, CATALOG_FREE);
                if (change == null) {
                    change = acroForm(((COSDictionary) old).getItem(COSName.ACRO_FORM),
                            ((COSDictionary) now).getItem(COSName.ACRO_FORM));
                }
            } else if (key.equals(acroFormKey)) {
                change = acroForm(old, now);
            } else if (key.equals(fieldsKey)) {
                // The field list and the annotation arrays may only gain signature entries.
                change = list("form fields", old, now);
            } else if (annotations.contains(key)) {
                change = list("annotations", old, now);
            } else if (old instanceof COSDictionary dict && COSName.PAGE.equals(dict.getCOSName(COSName.TYPE))) {
                // A page may change only its Annots, and those only by gaining signature widgets.
                change = dictionary("page object " + key, old, now, Set.of(COSName.ANNOTS));
                if (change == null) {
                    change = list("annotations of page object " + key, dict.getItem(COSName.ANNOTS),
                            now instanceof COSDictionary page ? page.getItem(COSName.ANNOTS) : null);
                }
            } else if (isSignatureField(old) && ((COSDictionary) old).getDictionaryObject(COSName.V) == null) {
                // An empty signature field being signed
                change = isSignatureField(now) ? null : "signature field " + key + " was changed into another field";
            } else if (old instanceof COSDictionary dict
                    && (COSName.XREF.equals(dict.getCOSName(COSName.TYPE))
                    || COSName.OBJ_STM.equals(dict.getCOSName(COSName.TYPE)))) {
                // The objects an object stream holds are judged one by one through the negative
                // entries above, so the container itself is not checked.
                change = null;
            } else {
                // Any other object must be written again unchanged, stream data included.
                change = same(old, now) ? null : "object " + key + " was changed";
            }
            if (change != null) {
                return change;
            }
        }
        return null;
    }

    /** Compares two dictionaries except the given keys; describes the first difference. */
    private static String dictionary(String what, COSBase old, COSBase now, Set<COSName> free) {
        // A change of type, or a missing side, counts as a replacement.
        if (!(old instanceof COSDictionary a) || !(now instanceof COSDictionary b)) {
            return what + " was replaced";
        }
        // Uses the union of both key sets, so an added or removed key also counts. Example: a
        // catalog gaining /OpenAction gives "/OpenAction of the catalog was changed".
        Set<COSName> keys = new LinkedHashSet<>(a.keySet());
        keys.addAll(b.keySet());
        for (COSName name : keys) {
            if (!free.contains(name) && !equal(a.getItem(name), b.getItem(name))) {
                return "/" + name.getName() + " of " + what + " was changed";
            }
        }
        return null;
    }

    private static String acroForm(COSBase old, COSBase now) {
        // resolve lets the form come either as a reference or as a direct dictionary.
        old = resolve(old);
        now = resolve(now);
        if (old == null && now == null) {
            return null;
        }
        // When the form is new after signing, every field it lists must be a signature field.
        if (old == null) {
            return now instanceof COSDictionary form
                    ? list("form fields", null, form.getItem(COSName.FIELDS)) : "the form was replaced";
        }
        // Beyond ACRO_FORM_FREE the form must stay as it was. Only after that is its field list
        // checked.
        String change = dictionary("the form", old, now, ACRO_FORM_FREE);
        return change != null ? change : list("form fields",
                ((COSDictionary) old).getItem(COSName.FIELDS), ((COSDictionary) now).getItem(COSName.FIELDS));
    }

    /** Every old entry must stay; new entries must be signature fields or their widgets. */
    private static String list(String what, COSBase old, COSBase now) {
        // A missing value, or one that is not an array, counts as an empty list.
        List<COSBase> before = items(old);
        List<COSBase> after = items(now);
        for (COSBase item : before) {
            // Order is not compared, so entries that have only moved still pass.
            if (after.stream().noneMatch(other -> equal(item, other))) {
                return "an entry of " + what + " was removed";
            }
        }
        for (COSBase item : after) {
            // New entries are resolved before the test, so a reference to a new widget is judged
            // by the widget's own or inherited /FT.
            if (before.stream().noneMatch(other -> equal(item, other)) && !isSignatureField(resolve(item))) {
                return "an entry that is not a signature was added to " + what;
            }
        }
        return null;
    }

    private static List<COSBase> items(COSBase array) {
        List<COSBase> result = new ArrayList<>();
        if (resolve(array) instanceof COSArray items) {
            for (int i = 0; i < items.size(); i++) {
                result.add(items.get(i));
            }
        }
        return result;
    }

    /** A field, or a widget, whose own or inherited /FT is /Sig. */
    private static boolean isSignatureField(COSBase object) {
        // The cap of 32 levels ends the walk on a Parent chain that loops. The nearest /FT found
        // decides, so a widget takes its parent field's type.
        for (int depth = 0; depth < 32 && object instanceof COSDictionary dict; depth++) {
            COSName type = dict.getCOSName(COSName.FT);
            if (type != null) {
                return COSName.SIG.equals(type);
            }
            object = dict.getDictionaryObject(COSName.PARENT);
        }
        return false;
    }

    /** References are equal by object number; direct values by content. */
    private static boolean equal(COSBase a, COSBase b) {
        if (a instanceof COSObject x) {
            return b instanceof COSObject y
                    && x.getObjectNumber() == y.getObjectNumber()
                    && x.getGenerationNumber() == y.getGenerationNumber();
        }
        // A reference and a direct value never count as equal, even when their content matches.
        if (b instanceof COSObject) {
            return false;
        }
        if (a instanceof COSDictionary x) {
            // Dictionaries, streams included, are compared entry by entry with no key left out.
            // Stream data is compared only in same.
            return b instanceof COSDictionary y && dictionary("", x, y, Set.of()) == null;
        }
        if (a instanceof COSArray x) {
            // Arrays must match element by element, in the same order.
            if (!(b instanceof COSArray y) || x.size() != y.size()) {
                return false;
            }
            for (int i = 0; i < x.size(); i++) {
                if (!equal(x.get(i), y.get(i))) {
                    return false;
                }
            }
            return true;
        }
        return Objects.equals(a, b);
    }

    /** An object written again without change; streams are compared by their raw bytes. */
    private static boolean same(COSBase old, COSBase now) throws IOException {
        // Example: a stream whose dictionary is unchanged but whose data is new passes equal and
        // fails here.
        if (!equal(old, now)) {
            return false;
        }
        if (old instanceof COSStream a && now instanceof COSStream b) {
            // Raw bytes are compared without decoding, so even a change of filter counts as a
            // change.
            try (InputStream x = a.createRawInputStream(); InputStream y = b.createRawInputStream()) {
                return Arrays.equals(x.readAllBytes(), y.readAllBytes());
            }
        }
        return true;
    }

    private static COSBase resolve(COSBase object) {
        // A reference is followed one level only; a direct value comes back as it is.
        return object instanceof COSObject reference ? reference.getObject() : object;
    }

    private static COSObjectKey key(COSBase object) {
        // Only references have keys; a direct value gives null.
        return object instanceof COSObject reference ? new COSObjectKey(reference) : null;
    }

    private static void addKey(Set<COSObjectKey> keys, COSBase object) {
        if (object instanceof COSObject reference) {
            keys.add(new COSObjectKey(reference));
        }
    }

    /**
     * The DSS of the signed revision may be rewritten by a later update: its dictionary, the
     * VRI dictionaries and the arrays listing certificates, OCSP responses and CRLs.
     */
    private static void addDss(Set<COSObjectKey> keys, COSBase dss) {
        // Only references are added. A direct value is part of the object that holds it, which is
        // free as well.
        addKey(keys, dss);
        if (!(resolve(dss) instanceof COSDictionary dictionary)) {
            return;
        }
        for (COSName name : dictionary.keySet()) {
            addKey(keys, dictionary.getItem(name));
        }
        // Each VRI entry, and every object it refers to, is free as well.
        if (resolve(dictionary.getItem(VRI)) instanceof COSDictionary vri) {
            for (COSName name : vri.keySet()) {
                addKey(keys, vri.getItem(name));
                if (resolve(vri.getItem(name)) instanceof COSDictionary entry) {
                    for (COSName item : entry.keySet()) {
                        addKey(keys, entry.getItem(item));
                    }
                }
            }
        }
    }

    /** What analyze found, queried per signature by its fully qualified field name. */
    public static final class Report {
        /**
         * Every signature with a value, including those whose ByteRange check failed.
         */
        private final Set<String> names = new HashSet<>();
        /**
         * In insertion order: ByteRange and Contents failures in field order come first, then
         * revision failures in revision order.
         */
        private final Map<String, IOException> failures = new LinkedHashMap<>();
        /**
         * Signatures followed by a change, in revision order. The revision of each later signature
         * is compared against theirs.
         */
        private final List<String> modifiedAfter = new ArrayList<>();
        private final Set<String> signedAfter = new HashSet<>();
        /**
         * The change after the latest such signature; each new one replaces the one before.
         */
        private IOException modification;
        private String lastBeforeModification;

        private Report() {
        }

        /** No signature failed and nothing was modified after any signature. */
        public boolean isIntact() {
            return failures.isEmpty() && modification == null;
        }

        /** What changed after the last signature that was followed by a modification, or null. */
        public IOException modification() {
            return modification;
        }

        /**
         * The signature's own failure: a BrokenSignatureException for its ByteRange or Contents,
         * another IOException when its revision does not hold (null if none).
         */
        public IOException signatureFailure(String name) {
            return failures.get(name);
        }

        /** Whether this signature was applied after the document had been modified. */
        public boolean signedAfterModification(String name) {
            return signedAfter.contains(name);
        }

        /** A known signature with no failure of its own that was not applied to a modified document. */
        public boolean intact(String name) {
            // A name missing from names is never intact. A signature followed by a modification
            // can still be intact.
            return names.contains(name) && !failures.containsKey(name) && !signedAfter.contains(name);
        }

        /** The last signature, in revision order, that a modification follows, or null. */
        public String lastSignatureBeforeModification() {
            return lastBeforeModification;
        }

        /** The first signature's own failure, else the modification; null when intact. */
        public IOException firstFailure() {
            // Map order makes "first" the earliest failure recorded. Example: a ByteRange failure
            // comes before any revision failure, even one of an earlier signature.
            return failures.isEmpty() ? modification : failures.values().iterator().next();
        }
    }
}
