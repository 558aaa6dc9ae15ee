/*
 * Verifies the signatures of a PDF file named in the input model, either as one pass or fail
 * answer or as a per-signature report chosen by isReport. Both paths register the BouncyCastle
 * provider, refuse files over 128 MiB, read the bytes once, open them with iText and run
 * PdfIntegrityValidator over those same bytes. Only after that do they check each signature's
 * cryptography and its signer trust against CRLs from the document's DSS. Failures travel as
 * message keys inside OperationFailedException or in the per-signature results. An
 * OutOfMemoryError on either path is turned into an out-of-memory key in call.
 */
package md.cts.pkcs11.providers.workers;

import com.itextpdf.kernel.pdf.PdfArray;
import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfStream;
import com.itextpdf.signatures.PdfPKCS7;
import com.itextpdf.signatures.SignatureUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import md.cts.cryptography.pdf.PdfIntegrityFailure;
import md.cts.cryptography.pdf.PdfSignatureFailure;
import md.cts.cryptography.pdf.PdfTrustValidator;
import md.cts.moldsign.pdf.BrokenSignatureException;
import md.cts.moldsign.pdf.PdfIntegrityReasons;
import md.cts.moldsign.pdf.PdfIntegrityValidator;
import md.cts.moldsign.pdf.PdfReading;
import md.cts.moldsign.transferobjects.models.PdfSignatureResultModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfInputModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfResponseModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VerifyPDFWorker extends AbstractWork<VerifyPdfResponseModel> {

  private static final Logger logger = LoggerFactory.getLogger(VerifyPDFWorker.class);

  private final VerifyPdfInputModel input;

  /**
   * Message keys, not text: they become the message of OperationFailedException or the code of a
   * signature result.
   */
  private static final String DOCUMENT_MODIFIED =
      "exception.signatures.verification.document_modified";

  private static final String INVALID_SIGNATURE =
      "exception.signatures.verification.invalid_signature";

  static final String OUT_OF_MEMORY = "exception.signatures.verification.out_of_memory";

  public VerifyPDFWorker(VerifyPdfInputModel input) {
    this.input = input;
  }

  @Override
  public VerifyPdfResponseModel call() throws OperationFailedException {
    // A null model, a null path or a whitespace-only path (String.isBlank) is rejected as
    // not_signed before any file is touched.
    if (input == null || input.getSignedFile() == null || input.getSignedFile().isBlank()) {
      throw new OperationFailedException(
          "exception.signatures.verification.not_signed",
          new Exception("A signed PDF file is required"));
    }
    try {
      if (input.isReport()) {
        return report(input.getSignedFile());
      }
      verifyPdf(input.getSignedFile());
      return new VerifyPdfResponseModel(true);
    } catch (OutOfMemoryError ex) {
      logger.error(
          "Not enough memory to verify {} (max heap {} MB)",
          input.getSignedFile(),
          Runtime.getRuntime().maxMemory() / (1024 * 1024));
      throw new OperationFailedException(
          OUT_OF_MEMORY,
          new Exception("Not enough memory to verify the PDF", ex));
    }
  }

  /**
   * CRLs already embedded in the document's Document Security Store, offered to the trust
   * validator as additional revocation evidence. Best effort: a broken DSS must not break the
   * validation proper.
   */
  private static List<byte[]> dssCrls(PdfDocument pdf) {
    List<byte[]> result = new ArrayList<>();
    try {
      // A missing DSS or CRLs array gives an empty list, and entries that are not streams are
      // skipped.
      PdfDictionary dss = pdf.getCatalog().getPdfObject().getAsDictionary(PdfName.DSS);
      PdfArray crls = dss == null ? null : dss.getAsArray(PdfName.CRLs);
      if (crls != null) {
        for (int i = 0; i < crls.size(); i++) {
          PdfStream stream = crls.getAsStream(i);
          if (stream != null) {
            result.add(stream.getBytes());
          }
        }
      }
    } catch (RuntimeException ex) {
      logger.warn("Cannot read the CRLs of the document security store: {}", ex.getMessage());
    }
    return result;
  }

  /**
   * Full per-signature report: every signature is named, verified and judged on its own, each with a
   * code the UI translates. Only an unreadable, unsigned or structurally broken file is thrown.
   */
  private VerifyPdfResponseModel report(final String filename) throws OperationFailedException {
    // JCA ignores adding a provider that is already installed, so repeated calls do not stack
    // copies.
    Security.addProvider(new BouncyCastleProvider());
    try {
      // 134217728 bytes is 128 MiB; the size is checked before reading, so an oversized file is
      // never loaded, and the IOException becomes INVALID_SIGNATURE in the outer catch.
      if (Files.size(Path.of(filename)) > 134217728L) {
        throw new IOException("PDF exceeds verification size limit");
      }
      byte[] document = Files.readAllBytes(Path.of(filename));
      try (PdfDocument pdf = PdfReading.open(() -> new PdfReader(new ByteArrayInputStream(document)))) {
        SignatureUtil signatures = new SignatureUtil(pdf);
        List<String> names = signatures.getSignatureNames();
        if (names.isEmpty()) {
          throw new OperationFailedException(
              "exception.signatures.verification.not_signed",
              new Exception("The file does not contain any signatures"));
        }
        // One integrity analysis over the whole file, queried per signature below
        PdfIntegrityValidator.Report integrity;
        try {
          // An IOException here means the analysis itself failed, and the whole report aborts as
          // DOCUMENT_MODIFIED; problems tied to single signatures are answered by the Report
          // instead.
          integrity = PdfIntegrityValidator.analyze(document);
        } catch (IOException ex) {
          logger.warn("PDF integrity check failed: {}", PdfIntegrityReasons.explain(ex.getMessage()));
          throw new OperationFailedException(DOCUMENT_MODIFIED, new PdfIntegrityFailure(ex.getMessage(), ex));
        }
        IOException modification = integrity.modification();
        // Read once for all signatures
        List<byte[]> dssCrls = dssCrls(pdf);
        List<PdfSignatureResultModel> results = new ArrayList<>();
        // The overall verdict starts from whole-file integrity and is ANDed with each status, so
        // one MODIFIED signature makes the response false even when the others are VALID.
        boolean valid = integrity.isIntact();
        // Checks run in a fixed order: a failure owned by the signature, then signing after a
        // modification, then full cryptographic and trust verification for intact ones, else
        // INVALID with no detail.
        for (String name : names) {
          IOException own = integrity.signatureFailure(name);
          PdfSignatureResultModel result;
          if (own != null) {
            // A BrokenSignatureException keeps the INVALID_SIGNATURE key, and any other integrity
            // failure is reported as DOCUMENT_MODIFIED.
            result = new PdfSignatureResultModel(
                name,
                "INVALID",
                own instanceof BrokenSignatureException ? INVALID_SIGNATURE : DOCUMENT_MODIFIED,
                own.getMessage());
          } else if (integrity.signedAfterModification(name)) {
            result = new PdfSignatureResultModel(
                name, "MODIFIED", DOCUMENT_MODIFIED,
                modification != null ? modification.getMessage() : null);
          } else if (integrity.intact(name)) {
            // Only signatures the integrity analysis calls intact reach the cryptographic and
            // trust checks.
            result = verifySignature(signatures, name, dssCrls);
          } else {
            result = new PdfSignatureResultModel(name, "INVALID", INVALID_SIGNATURE, null);
          }
          valid &= "VALID".equals(result.getStatus());
          results.add(result);
        }
        VerifyPdfResponseModel response = new VerifyPdfResponseModel(valid);
        response.setSignatures(results);
        // A later modification takes precedence over a per-signature failure for the
        // document-level integrity fields; only one of the two sets them.
        if (modification != null) {
          logger.warn(
              "PDF modified after signature {}: {}",
              integrity.lastSignatureBeforeModification(),
              PdfIntegrityReasons.explain(modification.getMessage()));
          response.setIntegrityCode(DOCUMENT_MODIFIED);
          response.setIntegrityDetail(modification.getMessage());
          response.setModifiedAfter(integrity.lastSignatureBeforeModification());
        } else if (integrity.firstFailure() != null) {
          // Name the signature the first failure belongs to, if any
          IOException failure = integrity.firstFailure();
          response.setIntegrityCode(
              failure instanceof BrokenSignatureException ? INVALID_SIGNATURE : DOCUMENT_MODIFIED);
          response.setIntegrityDetail(failure.getMessage());
          // The owner is found by reference equality with the first failure; the loop does not
          // stop, so the last matching name wins, and with no match no signature is named.
          for (String name : names) {
            if (integrity.signatureFailure(name) == failure) {
              response.setIntegritySignature(name);
            }
          }
        }
        return response;
      }
    } catch (IOException | RuntimeException ex) {
      logger.warn("PDF verification failed", ex);
      throw new OperationFailedException(INVALID_SIGNATURE, ex);
    }
  }

  /** Cryptographic signature plus signer trust, judged on its own - for the per-signature report */
  private static PdfSignatureResultModel verifySignature(
      SignatureUtil signatures, String name, List<byte[]> dssCrls) {
    try {
      // The PKCS#7 data is parsed per name; the Contents bytes passed to the trust validator come
      // from the same signature dictionary.
      PdfPKCS7 pk = signatures.readSignatureData(name);
      if (!pk.verifySignatureIntegrityAndAuthenticity()) {
        return new PdfSignatureResultModel(name, "INVALID", INVALID_SIGNATURE,
            "Signature integrity verification failed");
      }
      PdfTrustValidator.validate(
          pk, signatures.getSignatureDictionary(name).getAsString(PdfName.Contents).getValueBytes(), dssCrls);
      return new PdfSignatureResultModel(name, "VALID", null, null);
    } catch (OperationFailedException ex) {
      logger.warn(
          "PDF signature {} rejected: {}", name, ex.getMessage(), ex.getCause());
      return new PdfSignatureResultModel(name, "INVALID", ex.getMessage(), null);
    } catch (GeneralSecurityException | RuntimeException ex) {
      logger.warn("PDF signature {} could not be verified", name, ex);
      return new PdfSignatureResultModel(name, "INVALID", INVALID_SIGNATURE, null);
    }
  }

  /**
   * Fail-fast variant: the first integrity or signature failure is thrown, and returning normally
   * means every signature passed.
   */
  private void verifyPdf(final String filename) throws OperationFailedException {
    Security.addProvider(new BouncyCastleProvider());
    try {
      if (Files.size(Path.of(filename)) > 134217728L) {
        throw new IOException("PDF exceeds verification size limit");
      }
      // Read once; the parser and the integrity validation work on the same bytes
      byte[] document = Files.readAllBytes(Path.of(filename));
      try (PdfDocument pdf = PdfReading.open(() -> new PdfReader(new ByteArrayInputStream(document)))) {
        SignatureUtil signatures = new SignatureUtil(pdf);
        List<String> names = signatures.getSignatureNames();
        if (names.isEmpty()) {
          throw new OperationFailedException(
              "exception.signatures.verification.not_signed",
              new Exception("The file does not contain any signatures"));
        }
        try {
          // BrokenSignatureException is caught before the general IOException, so the name of the
          // broken signature survives in PdfSignatureFailure.
          PdfIntegrityValidator.validate(document);
        } catch (BrokenSignatureException ex) {
          throw new OperationFailedException(
              INVALID_SIGNATURE,
              new PdfSignatureFailure(ex.getSignatureName(), new PdfIntegrityFailure(ex.getMessage(), ex)));
        } catch (IOException ex) {
          logger.warn("PDF integrity check failed: {}", PdfIntegrityReasons.explain(ex.getMessage()));
          throw new OperationFailedException(
              DOCUMENT_MODIFIED,
              new PdfIntegrityFailure(ex.getMessage(), ex));
        }
        List<byte[]> dssCrls = dssCrls(pdf);
        // Every signature is verified separately; each failure carries the name of the signature
        for (String name : names) {
          try {
            PdfPKCS7 pk = signatures.readSignatureData(name);
            if (!pk.verifySignatureIntegrityAndAuthenticity()) {
              throw new OperationFailedException(
                  INVALID_SIGNATURE,
                  new Exception("Signature integrity verification failed"));
            }
            PdfTrustValidator.validate(
                pk,
                signatures.getSignatureDictionary(name).getAsString(PdfName.Contents).getValueBytes(),
                dssCrls);
          } catch (OperationFailedException ex) {
            // The key of the original exception is kept while its cause is wrapped with the
            // signature name.
            throw new OperationFailedException(
                ex.getMessage(),
                new PdfSignatureFailure(name, ex.getCause()));
          } catch (RuntimeException ex) {
            // Corrupt signature structure: treated as a failed signature, the exception kept as cause
            throw new OperationFailedException(
                INVALID_SIGNATURE,
                new PdfSignatureFailure(name, ex));
          }
        }
      }
    } catch (IOException | GeneralSecurityException | RuntimeException ex) {
      logger.warn("PDF verification failed", ex);
      throw new OperationFailedException(INVALID_SIGNATURE, ex);
    }
  }

}
