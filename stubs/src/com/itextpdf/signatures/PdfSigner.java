// Stand-in for iText's com.itextpdf.signatures.PdfSigner (iText can't be had): PAdES signing as a PDFBox incremental update with a BouncyCastle CAdES detached CMS.
package com.itextpdf.signatures;

import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.StampingProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import org.bouncycastle.asn1.ocsp.ResponseBytes;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Unlike iText's PdfSigner, whose signDetached takes the interfaces IExternalDigest,
 * IExternalSignature, ICrlClient and IOcspClient, this stub takes concrete classes for those
 * arguments and accepts only ITSAClient as an interface.
 */
public class PdfSigner {
    /**
     * iText's CryptoStandard also has CMS; this stub has only CADES, and signDetached ignores its
     * sigtype argument and always writes the ETSI.CAdES.detached subfilter.
     */
    public enum CryptoStandard { CADES }

    /** adbe-revocationInfoArchival, the signed attribute carrying revocation data in PDF signatures. */
    static final ASN1ObjectIdentifier ADBE_REVOCATION = new ASN1ObjectIdentifier("1.2.840.113583.1.1.8");

    private final PdfDocument document;
    private final OutputStream output;
    private SignerProperties properties = new SignerProperties();

    /** The signature is always written as an incremental update of the reader's file. */
    public PdfSigner(PdfReader reader, OutputStream output, StampingProperties properties) {
        this.document = new PdfDocument(reader, null, properties);
        this.output = output;
    }

    public void setSignerProperties(SignerProperties properties) {
        this.properties = properties;
    }

    /**
     * Adds a signature field (visible when the properties give an appearance and a non-empty box),
     * writes the incremental update to the output and fills its /Contents with a CAdES detached CMS:
     * signed attributes content-type, message-digest, signing-certificate-v2 and, when the OCSP client
     * or CRL clients return data for the signing certificate, adbe-revocationInfoArchival; the signature
     * value is made by externalSignature; the TSA's token over it is added as the unsigned
     * signature-time-stamp attribute. estimatedSize 0 reserves room from the certificates, the
     * revocation data and the TSA's estimate.
     */
    public void signDetached(BouncyCastleDigest externalDigest, PrivateKeySignature externalSignature,
            Certificate[] chain, Collection<CrlClientOnline> crlList, OcspClientBouncyCastle ocspClient,
            ITSAClient tsaClient, int estimatedSize, CryptoStandard sigtype) throws IOException, GeneralSecurityException {
        X509Certificate signCert = (X509Certificate) chain[0];
        byte[] ocsp = ocspClient != null && chain.length > 1
                ? ocspClient.getEncoded(signCert, (X509Certificate) chain[1], null) : null;
        List<byte[]> crls = new ArrayList<>();
        if (crlList != null) {
            for (CrlClientOnline client : crlList) {
                crls.addAll(client.getEncoded(signCert, null));
            }
        }
        int size = estimatedSize;
        if (size <= 0) {
            size = 8192 + (ocsp == null ? 0 : ocsp.length + 64) + (tsaClient == null ? 0 : tsaClient.getTokenSizeEstimate() + 96);
            for (Certificate c : chain) {
                size += c.getEncoded().length;
            }
            for (byte[] crl : crls) {
                size += crl.length + 16;
            }
        }
        PDDocument doc = document.getPdfBoxDocument();
        PDSignature signature = new PDSignature();
        signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
        signature.setSubFilter(COSName.getPDFName("ETSI.CAdES.detached"));
        signature.setName(CertificateInfo.getSubjectFields(signCert).getField("CN"));
        signature.setReason(properties.reason);
        signature.setLocation(properties.location);
        signature.setSignDate(Calendar.getInstance());
        try (SignatureOptions options = new SignatureOptions()) {
            options.setPage(properties.pageNumber - 1);
            options.setPreferredSignatureSize(size);
            Rectangle rect = properties.pageRect;
            if (properties.appearance != null && rect.getWidth() > 0 && rect.getHeight() > 0) {
                options.setVisualSignature(new ByteArrayInputStream(appearanceTemplate(doc, rect)));
            }
            doc.addSignature(signature, options);
            ExternalSigningSupport external = doc.saveIncrementalForExternalSigning(output);
            byte[] cms = buildCms(external.getContent().readAllBytes(), externalDigest, externalSignature, chain,
                    ocsp, crls, tsaClient);
            if (cms.length > size) {
                throw new IOException("Not enough space for the signature: " + cms.length + " > " + size + " bytes");
            }
            external.setSignature(cms);
        } finally {
            document.close();
        }
    }

    /** A one-page PDF whose signature widget carries the drawn appearance; PDFBox copies it into the field. */
    private byte[] appearanceTemplate(PDDocument doc, Rectangle rect) throws IOException {
        try (PDDocument template = new PDDocument()) {
            PDPage page = new PDPage(doc.getPage(properties.pageNumber - 1).getMediaBox());
            template.addPage(page);
            PDAcroForm form = new PDAcroForm(template);
            template.getDocumentCatalog().setAcroForm(form);
            PDSignatureField field = new PDSignatureField(form);
            PDAnnotationWidget widget = field.getWidgets().get(0);
            widget.getCOSObject().setItem(COSName.TYPE, COSName.ANNOT);
            widget.setRectangle(new PDRectangle(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight()));
            widget.setPage(page);
            page.getAnnotations().add(widget);
            form.getFields().add(field);
            PDAppearanceStream stream = new PDAppearanceStream(template);
            stream.setBBox(new PDRectangle(rect.getWidth(), rect.getHeight()));
            stream.setResources(new PDResources());
            try (PDPageContentStream cs = new PDPageContentStream(template, stream)) {
                properties.appearance.draw(template, cs, rect.getWidth(), rect.getHeight());
            }
            PDAppearanceDictionary appearance = new PDAppearanceDictionary();
            appearance.setNormalAppearance(stream);
            widget.setAppearance(appearance);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            template.save(out);
            return out.toByteArray();
        }
    }

    private static byte[] buildCms(byte[] content, BouncyCastleDigest digest, PrivateKeySignature externalSignature,
            Certificate[] chain, byte[] ocsp, List<byte[]> crls, ITSAClient tsaClient)
            throws IOException, GeneralSecurityException {
        X509Certificate signCert = (X509Certificate) chain[0];
        String hash = externalSignature.getDigestAlgorithmName();
        AlgorithmIdentifier hashId = new DefaultDigestAlgorithmIdentifierFinder().find(hash);
        List<Attribute> extra = new ArrayList<>();
        ESSCertIDv2 certId = new ESSCertIDv2(hashId, digest.getMessageDigest(hash).digest(signCert.getEncoded()),
                new IssuerSerial(new GeneralNames(new GeneralName(
                        X500Name.getInstance(signCert.getIssuerX500Principal().getEncoded()))), signCert.getSerialNumber()));
        extra.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                new DERSet(new SigningCertificateV2(new ESSCertIDv2[] {certId}))));
        if (ocsp != null || !crls.isEmpty()) {
            ASN1EncodableVector archival = new ASN1EncodableVector();
            if (!crls.isEmpty()) {
                ASN1EncodableVector list = new ASN1EncodableVector();
                for (byte[] crl : crls) {
                    list.add(ASN1Primitive.fromByteArray(crl));
                }
                archival.add(new DERTaggedObject(true, 0, new DERSequence(list)));
            }
            if (ocsp != null) {
                archival.add(new DERTaggedObject(true, 1, new DERSequence(ocspResponse(ocsp))));
            }
            extra.add(new Attribute(ADBE_REVOCATION, new DERSet(new DERSequence(archival))));
        }
        CMSAttributeTableGenerator signedAttributes = parameters -> {
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new Attribute(CMSAttributes.contentType,
                    new DERSet((ASN1ObjectIdentifier) parameters.get(CMSAttributeTableGenerator.CONTENT_TYPE))));
            v.add(new Attribute(CMSAttributes.messageDigest,
                    new DERSet(new DEROctetString((byte[]) parameters.get(CMSAttributeTableGenerator.DIGEST)))));
            extra.forEach(v::add);
            return new AttributeTable(v);
        };
        try {
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder()
                    .setProvider(BouncyCastleDigest.BC).build())
                    .setSignedAttributeGenerator(signedAttributes)
                    .build(contentSigner(externalSignature), new JcaX509CertificateHolder(signCert)));
            generator.addCertificates(new JcaCertStore(Arrays.asList(chain)));
            CMSSignedData signed = generator.generate(new CMSProcessableByteArray(content), false);
            if (tsaClient != null) {
                signed = addTimestamp(signed, tsaClient);
            }
            return signed.getEncoded(ASN1Encoding.DER);
        } catch (OperatorCreationException | CMSException ex) {
            throw new GeneralSecurityException("Cannot build the CMS signature: " + ex.getMessage(), ex);
        } catch (RuntimeOperatorException ex) {
            throw ex.getCause() instanceof GeneralSecurityException g ? g : new GeneralSecurityException(ex.getMessage(), ex);
        }
    }

    /** An OCSPResponse (successful, basic) around a DER BasicOCSPResponse. */
    static ASN1Encodable ocspResponse(byte[] basic) {
        return new OCSPResponse(new OCSPResponseStatus(OCSPResponseStatus.SUCCESSFUL),
                new ResponseBytes(OCSPObjectIdentifiers.id_pkix_ocsp_basic, new DEROctetString(basic)));
    }

    /** A content signer that hands the signed attributes to externalSignature (e.g. a token key). */
    private static ContentSigner contentSigner(PrivateKeySignature externalSignature) {
        AlgorithmIdentifier algorithm = new DefaultSignatureAlgorithmIdentifierFinder().find(externalSignature.getJcaAlgorithm());
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        return new ContentSigner() {
            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return algorithm;
            }

            @Override
            public OutputStream getOutputStream() {
                return buffer;
            }

            @Override
            public byte[] getSignature() {
                try {
                    return externalSignature.sign(buffer.toByteArray());
                } catch (GeneralSecurityException ex) {
                    throw new RuntimeOperatorException("Signing failed: " + ex.getMessage(), ex);
                }
            }
        };
    }

    /** Adds the TSA's token over the signature value as unsigned attribute id-aa-signatureTimeStampToken. */
    private static CMSSignedData addTimestamp(CMSSignedData signed, ITSAClient tsaClient)
            throws IOException, GeneralSecurityException {
        SignerInformation signer = signed.getSignerInfos().iterator().next();
        byte[] token;
        try {
            token = tsaClient.getTimeStampToken(tsaClient.getMessageDigest().digest(signer.getSignature()));
        } catch (IOException | GeneralSecurityException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException("Cannot get the signature timestamp: " + ex.getMessage(), ex);
        }
        Attribute attribute = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                new DERSet(ASN1Primitive.fromByteArray(token)));
        signer = SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(new DERSet(attribute)));
        return CMSSignedData.replaceSigners(signed, new SignerInformationStore(signer));
    }
}
