/*
 * Turns a PDF/A file into a plain PDF by copying all its pages into a new document that has no
 * conformance level. It returns true only when that copy was made; a file that is not PDF/A writes
 * nothing and returns false.
 */
package cargo.iso;

import com.itextpdf.kernel.pdf.PdfAConformance;
import com.itextpdf.kernel.pdf.PdfConformance;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfWriter;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Kayak {
  private final static Logger logger = LoggerFactory.getLogger(Kayak.class);

  public static boolean stripCompliance(String inputPath, String outputPath) {
    try (PdfReader r = new PdfReader(inputPath);
        PdfDocument inputDoc = new PdfDocument(r);) {
      PdfConformance conform = inputDoc.getConformance();
      PdfAConformance aConformance = conform.getAConformance();

      // getAConformance is null for a file that is not PDF/A, so the output file is opened only in
      // the PDF/A case.
      if (aConformance != null) { //PDF/A
        try (PdfWriter w = new PdfWriter(outputPath);
            PdfDocument outputDoc = new PdfDocument(w);) {
          // copy the pages into a plain document without the PDF/A conformance
          inputDoc.copyPagesTo(1, inputDoc.getNumberOfPages(), outputDoc);
        }
        return true;
      }
    } catch (IOException ex) {
      // Any read or write failure is logged and ends in false, and a partly written output file
      // may be left behind.
      logger.error("", ex);
    }
    return false;
  }
}
