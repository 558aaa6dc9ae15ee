// Stand-in for iText's com.itextpdf.signatures.SignatureUtil (iText can't be had): finds the signature fields of a document through PDFBox.
package com.itextpdf.signatures;

import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfDocument;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

public class SignatureUtil {
    private final PdfDocument document;

    public SignatureUtil(PdfDocument document) {
        this.document = document;
    }

    /** Signed fields (fully qualified names) in signing order: by the end of their byte range. */
    public List<String> getSignatureNames() {
        Map<String, PDSignature> signatures = signatures();
        List<String> names = new ArrayList<>(signatures.keySet());
        names.sort(Comparator.comparingLong(n -> coveredEnd(signatures.get(n))));
        return names;
    }

    private static long coveredEnd(PDSignature signature) {
        int[] range = signature.getByteRange();
        return range.length < 4 ? 0 : (long) range[range.length - 2] + range[range.length - 1];
    }

    private Map<String, PDSignature> signatures() {
        Map<String, PDSignature> result = new LinkedHashMap<>();
        PDAcroForm form = document.getPdfBoxDocument().getDocumentCatalog().getAcroForm(null); // as it is, no defaults added
        if (form != null) {
            for (PDField field : form.getFieldTree()) {
                // Only /Contents is checked here, so a signed field that lacks /ByteRange is still
                // listed, with PDFBox giving an empty range and coveredEnd sorting it first at 0.
                // iText's getSignatureNames skips any field that lacks either /Contents or
                // /ByteRange.
                if (field instanceof PDSignatureField sf && sf.getSignature() != null
                        && sf.getSignature().getCOSObject().getDictionaryObject(COSName.CONTENTS) instanceof COSString) {
                    result.put(field.getFullyQualifiedName(), sf.getSignature());
                }
            }
        }
        return result;
    }

    /** The signature dictionary (/V) of the named field, or null. */
    public PdfDictionary getSignatureDictionary(String name) {
        PDSignature signature = signatures().get(name);
        return signature == null ? null : new PdfDictionary(signature.getCOSObject());
    }

    /** The signature dictionary as PDFBox sees it, or null (for LtvVerification). */
    COSDictionary getSignatureDictionaryCos(String name) {
        PDSignature signature = signatures().get(name);
        return signature == null ? null : signature.getCOSObject();
    }

    public PdfPKCS7 readSignatureData(String name) {
        return readSignatureData(name, null);
    }

    /** The parsed signature of the named field (verified later with provider, default BouncyCastle), or null. */
    public PdfPKCS7 readSignatureData(String name, String provider) {
        PDSignature signature = signatures().get(name);
        if (signature == null) {
            return null;
        }
        byte[] contents = ((COSString) signature.getCOSObject().getDictionaryObject(COSName.CONTENTS)).getBytes();
        return new PdfPKCS7(contents, signature.getSubFilter(), signature.getByteRange(),
                document.getSourceBytes(), provider);
    }
}
