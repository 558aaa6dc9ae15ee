// Stand-in for iText's com.itextpdf.signatures.LtvVerification (iText can't be had): gathers OCSP/CRL data for a signature and writes it to the DSS with PDFBox.
package com.itextpdf.signatures;

import com.itextpdf.kernel.exceptions.PdfException;
import com.itextpdf.kernel.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

public class LtvVerification {
    public enum CertificateOption { SIGNING_CERTIFICATE, WHOLE_CHAIN }

    /** Only both kinds: OCSP responses and CRLs are gathered. */
    public enum Level { OCSP_CRL }

    /** Only without certificates: the DSS gets revocation data only. */
    public enum CertificateInclusion { NO }

    private final PdfDocument document;
    /** VRI key (SHA-1 of the signature) to {OCSP responses, CRLs}. */
    private final Map<String, List<List<byte[]>>> validated = new LinkedHashMap<>();

    public LtvVerification(PdfDocument document) {
        this.document = document;
    }

    /**
     * Gathers an OCSP response (for certificates whose issuer is in the signature) and the CRLs of the
     * signing certificate, or of each certificate of its chain as far as the signature carries it.
     * Returns false when nothing was found.
     */
    public boolean addVerification(String signatureName, OcspClientBouncyCastle ocsp, CrlClientOnline crl,
            CertificateOption certOption, Level level, CertificateInclusion certInclude)
            throws IOException, GeneralSecurityException {
        SignatureUtil util = new SignatureUtil(document);
        PdfPKCS7 pk = util.readSignatureData(signatureName);
        if (pk == null) {
            throw new PdfException("No signature named " + signatureName);
        }
        List<X509Certificate> chain = pk.getSignCertificateChain();
        List<byte[]> ocsps = new ArrayList<>();
        List<byte[]> crls = new ArrayList<>();
        int count = certOption == CertificateOption.SIGNING_CERTIFICATE ? 1 : chain.size();
        for (int i = 0; i < count; i++) {
            X509Certificate issuer = i + 1 < chain.size() ? chain.get(i + 1) : null;
            byte[] response = ocsp == null ? null : ocsp.getEncoded(chain.get(i), issuer, null);
            if (response != null) {
                ocsps.add(PdfSigner.ocspResponse(response).toASN1Primitive().getEncoded(ASN1Encoding.DER));
            }
            if (crl != null) {
                crls.addAll(crl.getEncoded(chain.get(i), null));
            }
        }
        if (ocsps.isEmpty() && crls.isEmpty()) {
            return false;
        }
        byte[] contents = ((COSString) util.getSignatureDictionaryCos(signatureName).getDictionaryObject(COSName.CONTENTS)).getBytes();
        if (pk.isTsp()) {
            contents = ASN1Primitive.fromByteArray(contents).getEncoded(ASN1Encoding.DER); // without the padding
        }
        String key = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(contents));
        validated.put(key, List.of(ocsps, crls));
        return true;
    }

    /** Writes the gathered data into the catalog's /DSS (/OCSPs, /CRLs and a /VRI entry per signature). */
    public void merge() {
        PDDocument doc = document.getPdfBoxDocument();
        COSDictionary catalog = doc.getDocumentCatalog().getCOSObject();
        COSDictionary dss = dictionary(catalog, "DSS");
        COSArray allOcsps = array(dss, "OCSPs");
        COSArray allCrls = array(dss, "CRLs");
        COSDictionary vri = dictionary(dss, "VRI");
        try {
            for (Map.Entry<String, List<List<byte[]>>> entry : validated.entrySet()) {
                COSDictionary item = new COSDictionary();
                item.setItem("OCSP", streams(doc, entry.getValue().get(0), allOcsps));
                item.setItem("CRL", streams(doc, entry.getValue().get(1), allCrls));
                vri.setItem(entry.getKey(), item);
            }
        } catch (IOException ex) {
            throw new PdfException("Cannot write the DSS: " + ex.getMessage(), ex);
        }
        catalog.setNeedToBeUpdated(true);
    }

    private static COSArray streams(PDDocument doc, List<byte[]> data, COSArray all) throws IOException {
        COSArray result = new COSArray();
        for (byte[] bytes : data) {
            COSStream stream = doc.getDocument().createCOSStream();
            try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)) {
                out.write(bytes);
            }
            result.add(stream);
            all.add(stream);
        }
        return result;
    }

    private static COSDictionary dictionary(COSDictionary parent, String key) {
        COSBase value = parent.getDictionaryObject(key);
        COSDictionary result = value instanceof COSDictionary d ? d : new COSDictionary();
        parent.setItem(key, result);
        result.setNeedToBeUpdated(true);
        return result;
    }

    private static COSArray array(COSDictionary parent, String key) {
        COSBase value = parent.getDictionaryObject(key);
        COSArray result = value instanceof COSArray a ? a : new COSArray();
        parent.setItem(key, result);
        result.setNeedToBeUpdated(true);
        return result;
    }
}
