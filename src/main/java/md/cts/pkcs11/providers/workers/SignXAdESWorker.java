/*
 * Produces a XAdES signature with a certificate's key, saves it to an XML signature file, and
 * returns models of all that file's top-level signatures. call() runs the whole job under
 * XmlSecurityLock. callExclusively first settles the digest algorithm and hands the PIN to IAIK
 * PKCS#11 providers, then loads or creates the signature file. It then picks one of four forms:
 * counter signature, re-signing the documents embedded in an existing file, enveloping, or
 * detached digests of external files. The chosen form fills the SignedInfo, embedded objects and
 * data object formats that the shared key info, qualifying properties and signing steps then use.
 */
package md.cts.pkcs11.providers.workers;

import iaik.asn1.ObjectID;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.utils.RFC2253NameParser;
import iaik.x509.X509Certificate;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.QualifyingProperties;

import java.io.File;
import java.security.PrivateKey;
import java.security.Provider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.cryptography.providers.XmlSecurityLock;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.pin_providers.PKCS11PinProvider;
import md.cts.pkcs11.providers.workers.signatures.SignatureFile;
import md.cts.pkcs11.providers.workers.signatures.SignatureInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the worker class that executes all the operations required.
 * 
 */
public final class SignXAdESWorker extends AbstractWork<XadesSignatureModelContainer> {

	/**
	 * The logger.
	 */
	private static final Logger logger = LoggerFactory.getLogger(SignXAdESWorker.class);

	/**
	 * The sign XAdES input model.
	 */
	private final SignFileInputModel input;

	/**
	 * The security operation provider.
	 */
	private final SecurityOperationProvider secProvider;

	/**
	 * Initializes the worker.
	 * 
	 * @param input the input
	 */
	public SignXAdESWorker(SignFileInputModel input) {
		// The provider is fixed here from the certificate's provider id. The input model is kept
		// by reference, and callExclusively changes its sign algorithm.
		secProvider = SecurityOperationsProviderManager.getProvider(input.getCertificate().getProviderId());
		this.input = input;
	}

	/**
	 * The main sign worker method.
	 * 
	 * @return the sign response model
	 * @throws OperationFailedException
	 * @throws InvalidPinException
	 */
	@Override
	public XadesSignatureModelContainer call() throws OperationFailedException, InvalidPinException {
		// The work changes static, process-wide settings such as XSecProvider's delegation
		// provider and RFC2253NameParser's registered names, so it runs only while holding this
		// lock.
		return XmlSecurityLock.exclusively(this::callExclusively);
	}

	/**
	 * The actual XAdES signing work, run while holding the XML security lock.
	 *
	 * @return the sign response model
	 * @throws OperationFailedException
	 * @throws InvalidPinException
	 */
	private XadesSignatureModelContainer callExclusively() throws OperationFailedException, InvalidPinException {
		logger.info("Signing file operation started...");

		final String requested = input.getSignAlgorithm();
		// Decided from the algorithm as requested, before the input is overwritten below.
		final boolean legacyWebProfile = legacyWebProfile(input);
		if (legacyWebProfile) {
			/*
			 * A named requester asking for SHA-1 without a counter signature keeps
			 * SHA-1 and the legacy web profile.
			 */
			input.setSignAlgorithm("SHA-1");
			logger.info("Legacy web profile (RSA-SHA1, SigningCertificate v1) for {}", input.getRequester());
		} else {
			/*
			 * Any other SHA-1 request is signed with SHA-256 instead.
			 */
			input.setSignAlgorithm(effectiveAlgorithm(requested));
			// Example: SHA1 with no requester becomes SHA-256 and logs a warning; SHA-512 is kept
			// and nothing is logged.
			if (!Objects.equals(requested, input.getSignAlgorithm())) {
				logger.warn("Requested algorithm {} is not produced any more; signing with {}",
						requested, input.getSignAlgorithm());
			}
		}

		GlobalCertificateProvider.get().validateCertificate(input.getCertificate(), 1);

		logger.info("Certificate validated.");
		char[] pin = null;
		if (input.getPin() != null)
			pin = input.getPin().toCharArray();
		final Provider provider = secProvider.getProvider();

		logger.info("providerName: {}", provider.getName());

		// Only IAIK PKCS#11 providers receive the PIN, session id and requester through a login
		// manager.
		if (provider instanceof IAIKPkcs11 iaikProvider) {
			final PKCS11PinProvider loginManager = new PKCS11PinProvider(pin, getSessionId(), input.getRequester());
			iaikProvider.setLoginManager(loginManager);
		}
		try {
			File f;

			try {
				// new File(null) throws, so a missing signature file name lands in the catch. Like
				// a path that does not exist, it then starts a new empty SignatureFile.
				f = new File(input.getSignatureFile());
			} catch (Exception ex) {
				f = null;
			}
			final SignatureFile sf;
			if (f != null && f.exists()) {
				sf = new SignatureFile(f);
			} else {
				sf = new SignatureFile();
			}
			logger.info("SignAlgorithm={}", input.getSignAlgorithm());
			// Set up for the settled algorithm; it is needed both to read the existing signatures
			// and to create the new one.
			XSecProvider xsecProvider = secProvider.configureXsecProvider(input.getSignAlgorithm());
			if (xsecProvider == null) {
				throw new OperationFailedException("exception.general.provider_initialization_exception", new Exception("Cannot initialize provider"));
			}
			// Existing top-level signatures are read before the new one is created, so form 2 can
			// test for them and reuse the first.
			final List<SignatureInstance> signatureInstances = sf.getTopLevelSignatures(xsecProvider);

			final SignatureInstance signature = sf.createNewSignature(xsecProvider);
			signature.setSignAlgorithmName(input.getSignAlgorithm());
			signature.setLegacyWebProfile(legacyWebProfile);
			final List<XMLStructure> xmlObjects = new ArrayList<>();
			SignatureInstance originalSignature = null;
			final List<DataObjectFormat> ldof = new ArrayList<>();

			SignedInfo si;
			// A non-blank signature reference always selects the counter-signature form, whatever
			// files or type are given.
			if (input.getSignatureReference() != null && !input.getSignatureReference().trim().isEmpty()) {

				/*
				 * 1st form - The API client is performing a counter signature over
				 * the value of the referenced signature.
				 */
				logger.info("form 1");
				originalSignature = sf.getSignatureByID(xsecProvider, input.getSignatureReference());
				if (originalSignature == null)
					throw new OperationFailedException("exception.signatures.not_valid", new Exception("Original signature could not be found"));

				// The counter signature always uses SHA-256 over the referenced signature's value,
				// overriding both the requested and the legacy algorithm. SHA256withRSA is
				// delegated to this provider's name.
				final String hashAlgo = "SHA-256";
				signature.setSignAlgorithmName(hashAlgo);

				XSecProvider.setDelegationProvider("Signature.SHA256withRSA",
						secProvider.getProvider().getName());

				si = signature.prepareSignInfo(originalSignature.getSignature(),
						secProvider.calculateDigest(
								originalSignature.getSignature().getSignatureValue().getValue(), "SHA-256"));
			} else if (!signatureInstances.isEmpty() && input.getFilesToSign().size() == 1
					&& input.getFilesToSign().contains(input.getSignatureFile())) {

				/*
				 * 2nd form - the API client adds another signature to an existing
				 * signature file, over the documents embedded in its first signature.
				 */

				logger.info("form 2");

				// Form 2 applies only when the file already holds signatures and the sole file to
				// sign is the signature file itself. The first top-level signature supplies the
				// documents, and an empty list is refused.
				final List<SignatureInstance.EmbeddedDocument> documents = signatureInstances.get(0).getEmbeddedDocuments();
				if (documents.isEmpty()) {
					throw new OperationFailedException("exception.certificate.zerosizefile", new Exception("The signature file embeds no document"));
				}

				si = signature.prepareSignInfoEnveloping(documents);
				xmlObjects.addAll(signature.prepareFileObjects(sf, documents));
				ldof.addAll(signature.prepareDataObjectProperties(documents));
			} else if (input.getType() != null && !"Detached".equalsIgnoreCase(this.input.getType())) {

				// Any non-null type other than Detached, in any letter case, embeds the files. A
				// null type falls through to the detached form.
				logger.info("form 3, enveloping");
				final List<SignatureInstance.EmbeddedDocument> documents = new ArrayList<>(input.getFilesToSign().size());
				for (final String fileName : input.getFilesToSign()) {
					if (fileName == null) {
						throw new OperationFailedException("exception.certificate.nonamefile", new Exception("File with null name"));
					}
					// Each listed file is read into an embedded document; a null name is refused
					// before anything is read.
					documents.add(SignatureInstance.readDocument(new File(fileName)));
				}

				si = signature.prepareSignInfoEnveloping(documents);
				xmlObjects.addAll(signature.prepareFileObjects(sf, documents));
				ldof.addAll(signature.prepareDataObjectProperties(documents));
			} else {
				logger.info("form 3");

				/*
				 * This branch covers the basic form. The program gets the signed data in
				 * external files and signs their digests detached.
				 */

				final Map<File, byte[]> filesAndHashes = new HashMap<>(input.getFilesToSign().size());
				for (final String fileName : input.getFilesToSign()) {
					if (fileName == null) {
						throw new OperationFailedException("exception.certificate.nonamefile", new Exception("File with null name"));
					}
					// Each external file is digested with the settled algorithm, so a SHA1 request
					// without a requester is hashed with SHA-256. The digests are keyed by File,
					// so a name listed twice leaves one map entry.
					final byte[] hash = secProvider.calculateDigest(
							fileName, input.getSignAlgorithm());
					filesAndHashes.put(new File(fileName), hash);
					logger.info("hash={}", HexFormat.of().formatHex(hash));
				}

				si = signature.prepareSignInfo(filesAndHashes);

				// One data object format is added per listed name, in list order.
				for (final String fileName : input.getFilesToSign()) {
					final DataObjectFormat dof = signature.prepareDataObjectProperties(
							fileName);
					ldof.add(dof);
				}
			}

			logger.info("register RFC");
			// Registered before the key info and qualifying properties are built from the
			// certificate.
			RFC2253NameParser.register("organizationIdentifier", ObjectID.organizationIdentifier);
			logger.info("prepareKeyInfo");
			final X509Certificate x509Certificate = input.getCertificate().getCertificate();
			final KeyInfo ki = signature.prepareKeyInfo(x509Certificate);
			logger.info("prepareQualifyingProperties");
			final QualifyingProperties qp = signature.prepareQualifyingProperties(x509Certificate, ldof);
			logger.info("prepareSignature");
			// The qualifying properties, extra objects (empty in the counter-signature and
			// detached forms), SignedInfo and key info are all assembled before the key is
			// fetched.
			signature.prepareSignature(qp, xmlObjects, si, ki);

			logger.info("Signing the data");

			final PrivateKey key = secProvider.getPrivateKey(input.getCertificate().getLabel());
			logger.info("key algorithm={} format={}", key.getAlgorithm(), key.getFormat());

			DOMSignContext signatureContext;
			// A counter signature is inserted under the node holding the referenced signature;
			// every other form signs into the file's container node.
			if (input.getSignatureReference() != null && !input.getSignatureReference().trim().isEmpty()) {
				if (originalSignature == null) {
					throw new Exception("originalSignature is null");
				}
				signatureContext = originalSignature.addCounterSignature(key, signature.getSignature(),
						sf.getSignatureContainingNode(input.getSignatureReference()));
			} else {
				signatureContext = signature.sign(key, sf.getContainerNode());
			}

			logger.info("Data successfully signed");
			// XAdES-C also gets the time stamp, and it comes before the complete references added
			// next. Any other format is saved without either.
			if ("XAdES-T".equals(input.getSignFormat()) || "XAdES-C".equals(input.getSignFormat())) {

				logger.info("Attempting to contact time-stamp server");
				signature.addTimeStamp(signatureContext, x509Certificate);
				logger.info("Time-stamp added to signature.");
			}
			if ("XAdES-C".equals(input.getSignFormat())) {
				signature.addCompleteReferences(signatureContext, input.getCertificate());
				logger.info("Added complete references to signature.(XAdES-C)");
			}
			logger.info("Saving the file to the destination file");

			final File output;
			// Without a destination, the signature file is rewritten in place.
			if (input.getDestinationFile() == null) {
				output = new File(input.getSignatureFile());
			} else {
				output = new File(input.getDestinationFile());
			}

			sf.writeToFile(output);
			logger.info("Destination file successfully saved");

			// The saved file is read again, so the result lists the new signature together with
			// every earlier top-level one, plus the location of the written file.
			final List<SignatureInstance> sigInstances = sf.getTopLevelSignatures(xsecProvider);
			final List<XAdESSignatureModel> sigModels = new ArrayList<>(sigInstances.size());
			for (final SignatureInstance sigInstance : sigInstances) {
				sigModels.add(sigInstance.getSignatureInformation());
			}

			final XadesSignatureModelContainer mc = new XadesSignatureModelContainer(sigModels);
			mc.setFileLocation(output.getPath());

			return mc;
		} catch (Exception ex) {
			// Every exception, including lookup, reading and saving failures, goes to
			// PKCS11PinProvider.failure, which builds the exception that is thrown.
			throw PKCS11PinProvider.failure(provider, ex);
		} finally {
			try {
				// Sessions of an IAIK provider are closed on every exit. A failure while closing
				// is only logged as a warning.
				if (provider instanceof IAIKPkcs11 iaikProvider) {
					logger.info("drop session");
					iaikProvider.getTokenManager().closeSessions();
				}
			} catch (Exception ex) {
				logger.warn("", ex);
			}
			logger.info("Signing operation finished.");
		}
	}

	/**
	 * Whether an algorithm name is one of the SHA-1 spellings.
	 */
	static boolean isSha1(final String algorithm) {
		// Null is not SHA-1. Otherwise hyphens are removed, spaces trimmed and case ignored, so
		// SHA-1, sha1 and " SHA-1 " match, while SHA-256 and SHA1withRSA do not.
		if (algorithm == null) {
			return false;
		}
		return algorithm.replace("-", "").trim().equalsIgnoreCase("SHA1");
	}

	/**
	 * Requests that get the legacy web profile: a named requester asking for
	 * SHA-1, with no counter signature.
	 */
	static boolean legacyWebProfile(final SignFileInputModel input) {
		// Example: a requester with SHA-1 and no signature reference gives true. A blank
		// requester, another algorithm or a counter-signature request gives false.
		return input.getRequester() != null && !input.getRequester().isBlank()
				&& isSha1(input.getSignAlgorithm())
				&& (input.getSignatureReference() == null || input.getSignatureReference().isBlank());
	}

	/**
	 * The algorithm that is actually produced for a request: SHA-1 becomes
	 * SHA-256, any other name is kept.
	 */
	static String effectiveAlgorithm(final String requested) {
		// Other names pass through as given, including null, which isSha1 does not treat as SHA-1.
		return isSha1(requested) ? "SHA-256" : requested;
	}

}
