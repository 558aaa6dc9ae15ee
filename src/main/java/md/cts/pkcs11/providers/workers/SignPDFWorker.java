/*
 * Signs a PDF through the security provider chosen by the certificate's provider id, and writes
 * the result to the signed-file path. call() first refuses inputs that are read only or cannot be
 * read. It can then let the user place a visible signature in a preview, and it copies the
 * original through Kayak.stripCompliance into a stage0 file. signPdf then runs Brand.stamp and
 * Brand.stampLtv to make two more temporary files. Only the last stage is moved onto the
 * destination, and the other temporaries are removed whatever the outcome. The preview overwrites
 * the appearance flag, point and page that signPdf reads later, so it must run first.
 */
package md.cts.pkcs11.providers.workers;

import cargo.iso.Brand;
import cargo.iso.Kayak;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.x509.X509Certificate;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.PrivateKey;
import java.security.Provider;
import java.util.Calendar;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.ghesar.PdfView;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfResponseModel;
import md.cts.pkcs11.cards.exceptions.ErrorKeys;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.pin_providers.PKCS11PinProvider;
import md.ghesar.Resource;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the worker class that executes all the operations required.
 *
 */
public final class SignPDFWorker extends AbstractWork<SignPdfResponseModel> {

	/**
	 * The logger.
	 */
	private static final Logger logger = LoggerFactory.getLogger(SignPDFWorker.class);

	/**
	 * The input model.
	 */
	private final SignPdfInputModel input;
	/**
	 * The security operation provider.
	 */
	private final SecurityOperationProvider secProvider;
	/**
	 * Whether the user places the visible signature in a PDF preview window.
	 */
	private final boolean usePdfPreview;

	/**
	 * Starts as the caller's choice but is replaced by the preview's answer, so signPdf stamps an
	 * image and text only if this is still true after pdfPreview.
	 */
	private boolean appearance;

	/**
	 * Set only by pdfPreview. signPdf reads it only when both appearance and usePdfPreview are
	 * true, and pdfPreview has always run by then.
	 */
	private Point sigPoint;
	/**
	 * Page passed to Brand.stamp; it stays 1 unless the preview reports another final page.
	 */
	private int page = 1;

	/**
	 * Initializes the worker.
	 *
	 * @param input the input
	 */
	public SignPDFWorker(SignPdfInputModel input, boolean usePdfPreview, boolean appearance) {
		this.input = input;
		this.usePdfPreview = usePdfPreview;
		this.appearance = appearance;
		// Resolved once from the certificate's provider id, so the input must carry a certificate.
		// signPdf later asks this provider for its JCA Provider and its private key.
		secProvider = SecurityOperationsProviderManager.getProvider(input.getCertificate().getProviderId());

		logger.info("new SignPDFWorker ProviderId={}", input.getCertificate().getProviderId());
	}

	/**
	 * Shows a small notice and returns at once. HIDE_ON_CLOSE means closing it only hides the
	 * frame, and checkPdfReadOnly throws right after showing it.
	 */
	private static void createWindow(final String fileName) {
		final JFrame frame = new JFrame("File is read only");
		frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		final JLabel textLabel = new JLabel("File: " + getFileName(fileName) + " read only", SwingConstants.CENTER);
		textLabel.setPreferredSize(new Dimension(400, 120));
		frame.getContentPane().add(textLabel, BorderLayout.CENTER);
		frame.setLocationRelativeTo(null);
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * Keeps the text after the last '/' if there is one, otherwise after the last backslash. So
	 * /home/u/a.pdf and C:\docs\a.pdf both give a.pdf, and a bare name comes back unchanged.
	 */
	private static String getFileName(final String file) {
		if (file.lastIndexOf("/") != -1) {
			return file.substring(file.lastIndexOf("/") + 1);
		} else if (file.lastIndexOf("\\") != -1) {
			return file.substring(file.lastIndexOf("\\") + 1);
		} else {
			return file;
		}
	}

	private void checkPdfReadOnly() throws OperationFailedException {
		// A missing file name is refused by call() as a null file.
		if (input.getOriginalFile() == null) {
			return;
		}
		// Starts as true, so a file that cannot be opened or parsed lands in the catch below and
		// is refused like a read-only one.
		boolean readOnly = true;
		final File initialFile = new File(input.getOriginalFile());
		try (final InputStream targetStream = Files.newInputStream(initialFile.toPath())) {
			final PDDocument doc = PDDocument.load(targetStream);
			// The flag comes from PDFBox's access permission for the loaded document, not from the
			// file system attribute.
			readOnly = doc.getCurrentAccessPermission().isReadOnly();
			logger.info("is PDF read only: {}", readOnly);
			doc.close();
		} catch (IOException e) {
			logger.error("", e);
		}
		if (readOnly) {
			createWindow(input.getOriginalFile());
			throw new OperationFailedException("exception.signatures.pdf_read_only", new Exception("File is read only"));
		}
	}

	/**
	 * Opens the interactive preview and copies the user's point, page and appearance choice into
	 * the fields. It returns false when the preview cannot open the file or reports no success,
	 * and call() then returns null without signing.
	 */
	private boolean pdfPreview() {

		boolean ok = false;
		logger.info("pdfPreview open");
		try {
			final PdfView pdfView = new PdfView(input.getOriginalFile());

			sigPoint = pdfView.getSigPoint();
			page = pdfView.getFinalPage();
			appearance = pdfView.getAppearance();
			ok = pdfView.getSuccess();

		} catch (IOException ex) {
			logger.error("", ex);
			return ok;
		}
		logger.info("pdfPreview done ok={}", ok);
		return ok;
	}

	/**
	 * The main sign worker method.
	 *
	 * @return the sign response model
	 * @throws OperationFailedException
	 * @throws InvalidPinException
	 */
	@Override
	public SignPdfResponseModel call() throws OperationFailedException, InvalidPinException {
		logger.info("SignPDFWorker call()");
		// a PDF that cannot be read, or is read only, is refused
		checkPdfReadOnly();
		
		// The preview is offered only when a visible signature was asked for. With appearance
		// false, the signature is stamped at the default spot with no image.
		if(usePdfPreview && appearance) {
			final boolean ok = pdfPreview();
			if (!ok)
				return null;
		}

		logger.info("filename1: {}", input.getOriginalFile());
		logger.info("filename2: {}", input.getSignedFile());
		logger.info("certificate: {}", input.getCertificate().getCertificateId());
		// checkPdfReadOnly lets a null original pass, so missing names are refused here, before
		// any temporary file exists.
		if (input.getOriginalFile() == null || input.getSignedFile() == null)
			throw new OperationFailedException("exception.signatures.null_file", new Exception("file can not be null"));

		final String finalFileName = input.getSignedFile();
		// Names are compared as trimmed text, so "a.pdf" and " a.pdf " count as the same file and
		// end in the both_files_match error. Two different spellings of one path do not match.
		if (!input.getOriginalFile().trim().equals(finalFileName.trim())) {

			// With original in.pdf and signed out.pdf, the stages are in.pdf_1.pdf, out.pdf_2.pdf
			// and out.pdf_3.pdf. The last two sit beside the destination.
			String stage0FileName = input.getOriginalFile() + "_1.pdf";
			String stage1FileName = finalFileName + "_2.pdf";
			String stage2FileName = finalFileName + "_3.pdf";
			
			// remove stage0 file if it exists
			try {
				// A leftover stage0 file from an earlier run is removed first; a failure here is
				// only logged.
				Files.deleteIfExists(Paths.get(stage0FileName));
			} catch (IOException ex) {
				logger.error("", ex);
			}
			
			// strip compliance into the stage0 file, or sign the original as it is
			boolean converted = Kayak.stripCompliance(input.getOriginalFile(), stage0FileName);
			// When stripping fails, the original itself becomes the stage0 input. converted stays
			// false, so the cleanup below never deletes the user's file.
			if (!converted)
				stage0FileName = input.getOriginalFile();
			
			boolean ok = false;
			try {
				ok = signPdf(stage0FileName, stage1FileName, stage2FileName);
			} finally {
				// cleanup stage0 file
				if (converted) {
					try {
						Files.deleteIfExists(Paths.get(stage0FileName));
					} catch (IOException ex) {
						logger.error("", ex);
					}
				}
				// cleanup inter-stage file
				try {
					// The stage1 file is removed on every exit, including when signPdf throws. The
					// stage2 file is kept only after signPdf returned true, since it is about to
					// become the destination.
					Files.deleteIfExists(Paths.get(stage1FileName));
				} catch (IOException ex) {
					logger.error("", ex);
				}
                if(!ok) {
                	try {
                		Files.deleteIfExists(Paths.get(stage2FileName));
                	} catch (IOException ex) {
                		logger.error("", ex);
                	}
                	logger.info("File not signed.");
                }
			}
			
			final Path source = Paths.get(stage2FileName);
			try {
				// REPLACE_EXISTING overwrites an existing signed file. If the move fails, the
				// stage2 file is removed and the error is reported as file_locked when ErrorKeys
				// maps the cause to that key, otherwise as a write error.
				Files.move(source, Paths.get(finalFileName), StandardCopyOption.REPLACE_EXISTING);
			} catch(IOException ex) {
				logger.error("Cannot save the signed file", ex);
				try {
					Files.deleteIfExists(source);
				} catch (IOException cleanup) {
					logger.error("", cleanup);
				}
				final String key = ErrorKeys.forCause(ex);
				throw new OperationFailedException("exception.general.file_locked".equals(key)
						? key : "exception.general.io_exception_write", ex);
			}

			logger.info("File successfully signed.");
			return new SignPdfResponseModel(finalFileName);
		}
		throw new OperationFailedException("exception.signatures.both_files_match", new Exception("The origin and destination file can not be the same"));
	}

	/**
	 * Signs the PDF file.
	 *
	 * @param stage0File the initial file
	 * @param stage1File the second stage file
	 * @param stage2File the third stage file
	 * @return true, if successful
	 * @throws OperationFailedException
	 */
	private boolean signPdf(String stage0File, String stage1File, String stage2File)
			throws OperationFailedException {
		logger.info("Signing PDF file operation started...");

		// The certificate is validated before the PIN is handed to any provider.
		GlobalCertificateProvider.get().validateCertificate(input.getCertificate(), 1);

		logger.info("Certificate validated.");
		char[] pin = null;
		if (input.getPin() != null)
			pin = input.getPin().toCharArray();
		final Provider provider = secProvider.getProvider();
		logger.info("providerName: {}", provider.getName());

		// Only IAIK PKCS#11 providers get a login manager carrying the PIN, session id and
		// requester; other providers are used without the PIN here.
		if (provider instanceof IAIKPkcs11 iaikProvider) {
			final PKCS11PinProvider loginManager = new PKCS11PinProvider(pin, getSessionId(), input.getRequester());
			iaikProvider.setLoginManager(loginManager);
		}
		try {
			final List<CertificateModel> chainModels = GlobalCertificateProvider.get()
					.getCertificateChain(input.getCertificate());
			final X509Certificate[] chain = new X509Certificate[chainModels.size()];
					for (int i = 0; i < chainModels.size(); i++) {
						chain[i] = chainModels.get(i).getCertificate();
					}
			logger.info("chain length {}", chain.length);
			logger.info("algo: {}", input.getAlgorithm());

			String digestAlgorithm = "SHA-256";
			// The SunMSCAPI provider is given SHA-1 as the digest; every other provider uses
			// SHA-256.
			if ("SunMSCAPI".equals(provider.getName())) {
				digestAlgorithm = "SHA-1";
			}
			final PrivateKey key = secProvider.getPrivateKey(input.getCertificate().getLabel());
			if (key == null) {
				throw new OperationFailedException("exception.certificate.no_private_key", new Exception("PrivateKey not found"));
			}
			
			// A visible signature goes to (22, 72) unless the preview supplied a point. Without
			// one, the same default position and page are passed with no image or text.
			if(appearance) {
				int x = 22;
				int y = 72;
				if(usePdfPreview) {
					x=sigPoint.x;
					y=sigPoint.y;
				}
				final Image img = Resource.getImage("/pdfSignatureImage.png");
				final String text = Brand.buildAppearanceText(input.getCertificate().getCertificate(), Calendar.getInstance() );
				Brand.stamp(stage0File, stage1File, key, chain, provider.getName(),
						page,x, y,
						img,
						text,
						digestAlgorithm);
			}else {
				Brand.stamp(stage0File, stage1File, key, chain, provider.getName(), page, 22, 72, null, null, digestAlgorithm);
			}
			// Reads the stamped stage1 file and writes stage2, which call() then moves to the
			// destination.
			Brand.stampLtv(stage1File, stage2File);
			
			return true;
		} catch (Exception ex) {
			logger.error("", ex);
			// Every failure, including the missing private key above, goes to
			// PKCS11PinProvider.failure, which builds the exception thrown to call().
			throw PKCS11PinProvider.failure(provider, ex);
		} finally {
			try {
				// Sessions of an IAIK provider are closed on every exit, success or failure. An
				// error while closing is only logged and does not replace the result.
				if (provider instanceof IAIKPkcs11 iaikProvider) {
					logger.info("drop session");
					iaikProvider.getTokenManager().closeSessions();
				}
			} catch (Exception ex) {
				logger.error("", ex);
			}
			logger.info("Signing operation finished.");
		}
	}

}
