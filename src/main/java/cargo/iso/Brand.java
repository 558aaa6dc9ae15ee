/*
 * Signs PDF files with iText and Bouncy Castle, and can later add long-term validation data to
 * them. The public stamp builds a timestamp client from a system property and passes it to the
 * package-private overload. That overload applies a detached CAdES signature in append mode, with
 * an image-and-text appearance or, when text is null, an invisible zero-size field.
 * buildAppearanceText returns text in the shape the text parameter takes. stampLtv needs a file
 * that already holds at least one signature, such as the output of stamp, and writes a new file
 * with validation data for the last signature.
 */
package cargo.iso;

import cargo.AppException;

import com.itextpdf.forms.form.element.SignatureFieldAppearance;
import com.itextpdf.io.image.ImageData;
import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.colors.ColorConstants;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.StampingProperties;
import com.itextpdf.kernel.pdf.xobject.PdfImageXObject;
import com.itextpdf.layout.borders.SolidBorder;
import com.itextpdf.layout.element.Div;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.properties.BackgroundImage;
import com.itextpdf.layout.properties.BackgroundPosition;
import com.itextpdf.layout.properties.BackgroundRepeat;
import com.itextpdf.layout.properties.BackgroundSize;
import com.itextpdf.signatures.BouncyCastleDigest;
import com.itextpdf.signatures.CertificateInfo;
import com.itextpdf.signatures.CrlClientOnline;
import com.itextpdf.signatures.ITSAClient;
import com.itextpdf.signatures.LtvVerification;
import com.itextpdf.signatures.OcspClientBouncyCastle;
import com.itextpdf.signatures.PdfPKCS7;
import com.itextpdf.signatures.PdfSigner;
import com.itextpdf.signatures.PrivateKeySignature;
import com.itextpdf.signatures.SignatureUtil;
import com.itextpdf.signatures.SignerProperties;
import com.itextpdf.signatures.TSAClientBouncyCastle;

import java.awt.Image;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Brand {
  private final static Logger logger = LoggerFactory.getLogger(Brand.class);

  /**
   * Shared by the appearance text and the signer properties, so the visible text and the signature
   * dictionary always state the same reason and location.
   */
  private static final String
      location = "Moldova",
      reason = "MoldSign Signature";

  /**
   * The subject CN is used first, then the E field, else an empty name. For example, a subject
   * with no CN but an E field puts that address after "Digitally signed by ". A certificate that
   * is not an X509Certificate fails the cast with ClassCastException.
   */
  public static String buildAppearanceText(Certificate signCertificate, Calendar signDate) {
    String text = null;
    StringBuilder buf = new StringBuilder();
    buf.append("Digitally signed by ");
    CertificateInfo.X500Name x500name = CertificateInfo.getSubjectFields((X509Certificate) signCertificate);
    if (x500name != null) {
      text = x500name.getField("CN");
      if (text == null)
        text = x500name.getField("E");
    }

    if (text == null)
      text = "";
    buf.append(text).append('\n');
    // Created on each call because SimpleDateFormat is not thread-safe; format(Date) prints in the
    // JVM default time zone, not the zone held by signDate.
    SimpleDateFormat sd = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z");
    buf.append("Date: ").append(sd.format(signDate.getTime()));
    buf.append('\n').append("Reason: ").append(reason);
    buf.append('\n').append("Location: ").append(location);
    return buf.toString();
  }

  public static void stamp(String inFileName, String outFileName, PrivateKey key, Certificate[] chain, String providerName,
      int page, int x, int y, Image img, String text, String digestAlgorithm) throws AppException {
    // Uses the timestamp authority of setting cargo.iso.tsa.url with empty login, a 6500-byte size
    // estimate for the token, and SHA-256 for the timestamp imprint.
    TSAClientBouncyCastle tsaClient = new TSAClientBouncyCastle(
        System.getProperty("cargo.iso.tsa.url", "http://tsp.pki.gov.md/moldsign2/"), "", "", 6500, "SHA-256");
    stamp(inFileName, outFileName, key, chain, providerName, page, x, y, img, text, digestAlgorithm, tsaClient);
  }

  /**
   * Package-private so a different ITSAClient can be supplied in place of the one the public
   * overload builds.
   */
  static void stamp(String inFileName, String outFileName, PrivateKey key, Certificate[] chain, String providerName,
      int page, int x, int y, Image img, String text,
      String digestAlgorithm, ITSAClient tsaClient) throws AppException {
    // x and y mark the top-left corner, because PDF y grows upward; for example, x=100 and y=700
    // give a 196 by 56 box from (100,644) to (296,700).
    Rectangle rect = text != null
        ? new Rectangle(x, y - 56, 196F, 56F)
        : new Rectangle(0F, 0F, 0F, 0F); // invisible signature

    SignatureFieldAppearance appearance = null;
    if (text != null) {
      ImageData imageData;
      try {
        // img is read only when text is non-null; an image that cannot be converted ends the call
        // as AppException before any file is opened.
        imageData = ImageDataFactory.create(img, null);
      } catch (IOException ex) {
        throw new AppException(ex);
      }
      appearance = new SignatureFieldAppearance("");

      PdfFont fnt;
      try {
        // Loaded by file path; if the font is missing, signing stops here with AppException and no
        // output file is created.
        fnt = PdfFontFactory.createFont("/TIMES.TTF");
        appearance.setFont(fnt);
      } catch (IOException ex) {
        throw new AppException(ex);
      }

      BackgroundSize size = new BackgroundSize();
      size.setBackgroundSizeToCover(); //stretches the image to cover the container

      BackgroundPosition backgroundPosition = new BackgroundPosition();
      backgroundPosition.
          setPositionX(BackgroundPosition.PositionX.CENTER).
          setPositionY(BackgroundPosition.PositionY.CENTER);

      // The image is centred with no repeat and, through cover sizing, fills the whole 196 by 56
      // box; any part that overflows is cut off.
      appearance.setBackgroundImage(new BackgroundImage.Builder().setImage(new PdfImageXObject(imageData)).
          setBackgroundRepeat(new BackgroundRepeat(BackgroundRepeat.BackgroundRepeatValue.NO_REPEAT)).
          setBackgroundPosition(backgroundPosition).
          setBackgroundSize(size).
          build());

      // Zero margins and padding let the 7.8 pt text use the full box; the second paragraph is a
      // 94-wide bordered label with 1 pt top margin and 4 pt left padding.
      Div customAppearance = new Div().setMargin(0F);
      customAppearance.setPadding(0F);
      customAppearance.setFontSize(7.8F).
          add(new Paragraph(text).setMargin(0F).setPadding(0F).setMultipliedLeading(1.1F)).
          add(new Paragraph("MOLDOVA EUROPEANĂ").setMargins(1F, 0, 0, 0).setPaddings(0, 0, 0, 4F).setWidth(94).setBorder(new SolidBorder(ColorConstants.GRAY, .3F)));
      appearance.setContent(customAppearance);
    }

    SignerProperties prop = new SignerProperties();
    prop.setPageNumber(page);
    prop.setPageRect(rect);  // Set the region where the visualization will take place in the page
    prop.setReason(reason);
    prop.setLocation(location);
    if (appearance != null) {
      prop.setSignatureAppearance(appearance);
    }
    // Security.addProvider returns -1 and changes nothing when the provider is already installed,
    // so repeated calls do not register it twice.
    Security.addProvider(new BouncyCastleProvider());
    try (PdfReader reader = new PdfReader(inFileName);
        OutputStream output = Files.newOutputStream(Paths.get(outFileName))) {

      // Append mode writes the signature as a new revision, so signatures already in the file stay
      // valid.
      PdfSigner signer = new PdfSigner(reader, output, new StampingProperties().useAppendMode());
      signer.setSignerProperties(prop);

      // providerName chooses the JCA provider that performs the private-key operation with
      // digestAlgorithm.
      PrivateKeySignature externalSignature = new PrivateKeySignature(key, digestAlgorithm, providerName);
      BouncyCastleDigest externalDigest = new BouncyCastleDigest();

      logger.info("signDetached");
      OcspClientBouncyCastle ocspClient = new OcspClientBouncyCastle();

      // No CRL clients are passed, only OCSP and the timestamp client; an estimated size of 0
      // leaves the size of the signature container for iText to estimate.
      signer.signDetached(externalDigest, externalSignature, chain, null, ocspClient, tsaClient, 0, PdfSigner.CryptoStandard.CADES);
    } catch (IOException | GeneralSecurityException ex) {
      throw new AppException(ex);
    }
  }

  /**
   * The input must hold at least one signature; otherwise names.get(-1) throws
   * IndexOutOfBoundsException, which is not wrapped in AppException.
   */
  public static void stampLtv(String inFileName, String outFileName) throws AppException {
    try (PdfReader reader = new PdfReader(inFileName);
        PdfWriter writer = new PdfWriter(outFileName);
        PdfDocument pdfDoc = new PdfDocument(reader, writer, new StampingProperties().useAppendMode())) {
      SignatureUtil signUtil = new SignatureUtil(pdfDoc);
      List<String> names = signUtil.getSignatureNames();
      String lastSigName = names.get(names.size() - 1);
      PdfPKCS7 pdfPKCS7 = signUtil.readSignatureData(lastSigName, "BC");
      OcspClientBouncyCastle ocspClient = new OcspClientBouncyCastle();
      CrlClientOnline crlClient = new CrlClientOnline();

      LtvVerification ltv = new LtvVerification(pdfDoc);
      // A document timestamp gets OCSP and CRL data for its signing certificate only, and an
      // ordinary signature gets them for its whole chain; CertificateInclusion.NO adds no
      // certificates themselves.
      if (pdfPKCS7.isTsp()) { //timestamp
        logger.info("TLV for T");
        ltv.addVerification(lastSigName, ocspClient, crlClient,
            LtvVerification.CertificateOption.SIGNING_CERTIFICATE,
            LtvVerification.Level.OCSP_CRL,
            LtvVerification.CertificateInclusion.NO);
      } else { //signature
        logger.info("TLV for S");
        ltv.addVerification(lastSigName, ocspClient, crlClient,
            LtvVerification.CertificateOption.WHOLE_CHAIN,
            LtvVerification.Level.OCSP_CRL,
            LtvVerification.CertificateInclusion.NO);
      }
      // The collected validation data is written into the document only by merge, so without this
      // call the output holds no new data.
      ltv.merge();
    } catch (IOException | GeneralSecurityException ex) {
      throw new AppException(ex);
    }
  }
}
