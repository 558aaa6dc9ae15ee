/*
 * Verifies one XAdES signature, picked by id from a signature file, against the external files it
 * covers. call runs the work under XmlSecurityLock: the IAIK XSec provider is configured,
 * SHA256withRSA is delegated to the security provider's JCA provider, the signature is looked up
 * and then validated with digests of the listed files. The response carries the counter-signature
 * ids, whether the signature is timestamped and the verification time.
 */
package md.cts.pkcs11.providers.workers;

import iaik.xml.crypto.XSecProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.cryptography.providers.XmlSecurityLock;
import md.cts.moldsign.transferobjects.models.VerifySignedFileResponseModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.signatures.SignatureFile;
import md.cts.pkcs11.providers.workers.signatures.SignatureInstance;
import md.cts.pkcs11.providers.workers.signatures.XadesVerification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VerifySignedFileWorker extends AbstractWork<VerifySignedFileResponseModel> {

	private static final Logger logger = LoggerFactory.getLogger(VerifySignedFileWorker.class);

	private final String signatureFile;

	private final List<String> files;

	private final String signatureId;

	private final SecurityOperationProvider secProvider;

	public VerifySignedFileWorker(SecurityOperationProvider secProvider, String signatureFile,
								  List<String> files, String signatureId) {
		this.secProvider = secProvider;
		this.signatureFile = signatureFile;
		this.files = files;
		this.signatureId = signatureId;
	}

	@Override
	public VerifySignedFileResponseModel call() throws OperationFailedException, InvalidPinException {
		// setDelegationProvider is a static, process-wide setting, so configuration and validation
		// both run inside the exclusive lock.
		return XmlSecurityLock.exclusively(this::callExclusively);
	}

	private VerifySignedFileResponseModel callExclusively()
			throws OperationFailedException, InvalidPinException {
		XSecProvider xSecProvider = secProvider.configureXsecProvider(null);
		XSecProvider.setDelegationProvider("Signature.SHA256withRSA", secProvider.getProvider().getName());

		logger.info("Verify file operation");
		SignatureFile sf = new SignatureFile(new File(signatureFile));

		SignatureInstance signature = sf.getSignatureByID(xSecProvider, signatureId);
		// An unknown id fails with the "signature not found" key and no cause.
		if(signature == null) {
			throw new OperationFailedException("signature not found", null);
		}

		logger.info("Attempting to validate the signed file...");
		// The response is only built, always with true, after validate returns; a failed
		// validation surfaces as an exception.
		XadesVerification result = signature.validate(digestsOf(files));
		logger.info("Verify signed file operation finished successfully");
		return new VerifySignedFileResponseModel(
				true, result.allCounterSignatureIds(), result.timeStamped(), result.verificationTime());
	}

	/**
	 * Digests of the external files, computed lazily per algorithm and cached, so that each
	 * algorithm reads every file once
	 */
	static SignatureInstance.FileDigests digestsOf(List<String> files) {
		// The cache belongs to this one FileDigests object; if validation asks for SHA-256 twice
		// and SHA-1 once, each file is read twice in total.
		Map<String, List<byte[]>> cache = new HashMap<>();
		return algorithm -> {
			List<byte[]> digests = cache.get(algorithm);
			if (digests == null) {
				digests = new ArrayList<>();
				// A null list gives an empty digest list; otherwise the digests follow the order
				// of the files.
				if (files != null) {
					for (String file : files) {
						digests.add(digest(file, algorithm));
					}
				}
				cache.put(algorithm, digests);
			}
			return digests;
		};
	}

	private static byte[] digest(String file, String algorithm) throws OperationFailedException {
		// The file is streamed in 64 KiB chunks, so it is never held in memory whole; it is opened
		// before the algorithm is looked up, so a missing file reports file_not_found first.
		try (InputStream in = Files.newInputStream(Path.of(file))) {
			MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
			byte[] buffer = new byte[64 * 1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				messageDigest.update(buffer, 0, n);
			}
			return messageDigest.digest();
		} catch (IOException | RuntimeException ex) {
			// Read errors and runtime errors such as a bad path both map to file_not_found, while
			// an unknown algorithm maps to no_such_algorithm.
			throw new OperationFailedException("exception.general.file_not_found", ex);
		} catch (NoSuchAlgorithmException ex) {
			throw new OperationFailedException("exception.general.no_such_algorithm", ex);
		}
	}
}
