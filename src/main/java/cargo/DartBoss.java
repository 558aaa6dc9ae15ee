/*
 * Drives certificate renewal on smart-card tokens in three stages, each run on its own thread and
 * reporting through a DartCallback. startCheckCertificate scans every PKCS#11 module and keeps
 * certificates that come from an accepted issuer, expire soon and have no fresh replacement. It
 * asks the server which of them are confirmed and stores those in the shared map.
 * startRenewalPossibility and startGenerate look up a key in that map and report LOCAL_ERROR until
 * a scan has stored one. Generation makes a new key pair, proves ownership with two signatures,
 * requests a certificate and writes it back.
 */
package cargo;

import cargo.model.CheckDeclarationSubjectReq;
import cargo.model.CheckDeclarationSubjectResp;
import cargo.model.IssueNewCertificateReq;
import cargo.model.IssueNewCertificateResp;
import cargo.model.RenewalPossibilityReq;
import cargo.model.RenewalPossibilityResp;

import iaik.pkcs.pkcs11.Token;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import md.cts.pkcs11.cards.CardReaderManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DartBoss {

	private static final Logger logger = LoggerFactory.getLogger ( DartBoss.class );
    /**
     * Guards dartCertificateList. Readers take the map reference under the lock and then use it
     * unlocked; a scan publishes a new map rather than changing a stored one.
     */
    private static final	Object synchro = new Object();
	/**
	 * Null until a scan finds at least one server-confirmed certificate, and reset to null at the
	 * start of every scan. Keys come from DartModule.scanCertificates and are the ids matched
	 * against the server reply.
	 */
	private static Map< Long,DartCertificate > dartCertificateList = null; // ключ хеш-код сертификата

	private DartBoss() {
	}

	/**
	 * Returns the live map, not a copy; null means no scan has yet produced renewable
	 * certificates.
	 */
	public static Map< Long,DartCertificate > getDartCertificateList() {
		synchronized ( synchro ) {
			return dartCertificateList;
		}
	}

	public static DartCertificate getDartCertificate ( Long id ) {
		synchronized ( synchro )
		{
			if ( dartCertificateList != null ) {
				return dartCertificateList.get ( id );
			}
		}
		return null;
	}

	// Платы которые могут быть использованы
	private static List <iaik.pkcs.pkcs11.Module > getDriver() {
		// Each module returned by CardReaderManager is scanned independently by the caller.
		List <iaik.pkcs.pkcs11.Module > drvList = CardReaderManager.get().getAllModules();
		logger.info ( "getDriver() {}", drvList.size() );
		return drvList;
	}

	public static void startCheckCertificate ( final DartCallback callback ) {
		// The callback runs on the new thread and only on success: a scan that ends with nothing
		// to renew returns without calling it.
		Thread th = new Thread ( () -> { loadListOfCertificateForAllModule ( callback ); } );
		th.start();
	}

	private static void loadListOfCertificateForAllModule ( DartCallback callback ) {
		logger.info ( "load the list of Certificates for renewal checking" );
		// Repeating this on later scans leaves the provider list unchanged, since
		// Security.addProvider returns -1 for an already installed provider.
		Security.addProvider ( new BouncyCastleProvider() );
		// установим что список сертификатов пустой
		synchronized ( synchro ) {
			// Cleared first, so the other stages see no stale list while the scan runs or after a
			// scan that ends early.
			dartCertificateList = null;
		}
		Map< Long,DartCertificate > certList = new HashMap<>(); // все найденные сертификаты
		List <iaik.pkcs.pkcs11.Module > drvList = getDriver();
		for ( iaik.pkcs.pkcs11.Module drv : drvList ) {
			Map< Long,DartCertificate > list = loadListOfCertificate ( drv );
			if ( list != null ) {
				// A module whose scan failed gives null and is skipped; when two modules return
				// the same key, the later module's entry wins.
				certList.putAll ( list );
			}
		}
		logger.info ( "renewal all={}", certList.size() );
		if ( certList.isEmpty() ) {
			return;
		}
		// найдём почти просроченные
		Map< Long,DartCertificate > expiring = new HashMap<>(); // сертификаты почти просроченные
		for ( Map.Entry< Long,DartCertificate > entry : certList.entrySet() ) {
			Long key = entry.getKey();
			DartCertificate dart = entry.getValue();
			// Example: a certificate from an accepted issuer that ends in 10 days qualifies; one
			// that ends in 45 days does not.
			if ( dart.hasSpecificIssuer() && dart.isNearingExpiration() ) {
                // Skips a certificate when another scanned certificate with the same subject CN is
                // valid beyond the 30-day window, so a subject already renewed is not renewed
                // again.
                if ( !isAlready ( dart, certList ) ) {
				    expiring.put ( key, dart );
                }
			}
		}
		logger.info ( "renewal expiring={}", expiring.size() );
		if ( expiring.isEmpty() ) {
			return;
		}
		// Built from the expiring map; its checklist can still come out empty, which ends the
		// scan.
		CheckDeclarationSubjectReq reqJson = new CheckDeclarationSubjectReq ( expiring );
		logger.info ( "renewal for check={}", reqJson.checklist.size() );
		if ( reqJson.checklist.isEmpty() ) {
			return;
		}
		CheckDeclarationSubjectResp respJson = DartApi.doHttpCall ( "CheckDeclarationSubjectPerson", reqJson, CheckDeclarationSubjectReq.class, CheckDeclarationSubjectResp.class );
		if ( respJson == null ) {
			return;
		}
		Map< Long,DartCertificate > toRenew = new HashMap<>(); // сертификаты для продления
		// Each org id in the reply is looked up in expiring, so the server must echo the same keys
		// that were sent.
		for ( CheckDeclarationSubjectResp.Org org : respJson.checklist ) {
			if ( org.confirm() ) {
				toRenew.put ( org.id(), expiring.get ( org.id() ) );
			}
		}
		logger.info ( "renewal to go={}", toRenew.size() );
		if ( toRenew.isEmpty() ) {
			return;
		}
		// сохраним список для продления
		synchronized ( synchro ) {
			// Published only after server confirmation, so the later stages see just the confirmed
			// certificates.
			dartCertificateList = toRenew;
		}
		callback.run ( DartCallback.Code.OK );
	}

    /**
     * True when some other scanned certificate already covers dart. Self-matches are excluded
     * inside DartCertificate.isAlready by serial number.
     */
    private static boolean isAlready ( DartCertificate dart, Map < Long, DartCertificate > certList ) {
        // Stops at the first certificate that covers dart.
        for ( DartCertificate entry : certList.values() ) {
            if ( dart.isAlready ( entry.getCert() ) ) {
                return true;
            }
        }
        return false;
    }

	// Проверяю все подключённые носители на наличие сертификатов
	private static Map< Long,DartCertificate > loadListOfCertificate ( iaik.pkcs.pkcs11.Module drv ) {
		// Opens the module with no pin for scanning. Any exception from bridging or scanning is
		// logged and gives null, so the caller skips this module.
		try ( DartModule dart = new DartModule ( null ); ) {
			dart.bridge ( drv );
			// загрузим список токенов
			dart.scanTokens();
			// проверим все токены на наличие сертификатов
			// вернём хеш сертификатов
			return dart.scanCertificates();
		} catch ( Exception ex ) {
			logger.error ( "", ex );
		}
		return null;
	}

	/**
	 * Needs a prior successful startCheckCertificate. The callback reports OK only when the server
	 * returns both success and confirm.
	 */
	public static void startRenewalPossibility ( long dartKey, final DartCallback callback ) {
		Thread th = new Thread ( () -> { checkRenewalPossibility ( dartKey, callback ); } );
		th.start();
	}

	private static void checkRenewalPossibility ( long dartKey, DartCallback callback ) {
		logger.info ( "checkRenewalPossibility()" );
		// есть ли сертификат с таким Id в списке
		final Map< Long,DartCertificate > list = getDartCertificateList();
		if ( list == null ) {
			logger.error ( "empty list" );
			callback.run ( DartCallback.Code.LOCAL_ERROR );
			return;
		}
		// найдём сертификат
		DartCertificate dartCert = list.get ( dartKey );
		if ( dartCert == null ) {
			logger.error ( "not found" );
			callback.run ( DartCallback.Code.LOCAL_ERROR );
			return;
		}
		// The certificate is sent as base64 DER; null here means it could not be encoded.
		String pem = dartCert.getCert_b64();
		if ( pem == null ) {
			logger.error ( "empty pem" );
			callback.run ( DartCallback.Code.LOCAL_ERROR );
			return;
		}
		// пошлём запрос
		RenewalPossibilityReq reqJson = new RenewalPossibilityReq ( pem );
		RenewalPossibilityResp respJson = DartApi.doHttpCall ( "CheckRenewalPossibility", reqJson, RenewalPossibilityReq.class, RenewalPossibilityResp.class );
		if ( respJson == null ) {
			callback.run ( DartCallback.Code.REMOTE_ERROR );
			return;
		}
		// Any other answer, including success with confirm false, is reported as REMOTE_ERROR, the
		// same code as a transport failure.
		if ( respJson.success && respJson.confirm	) {
			callback.run ( DartCallback.Code.OK );
			return;
		}
		// сертификат пока не продлевается
		callback.run ( DartCallback.Code.REMOTE_ERROR );
	}

	/**
	 * The pin is handed to DartModule to open the token. Token or lookup failures report
	 * LOCAL_ERROR; a missing, mismatched or invalid server reply reports REMOTE_ERROR.
	 */
	public static void startGenerate ( long dartKey, char[] pin, final DartCallback callback ) {
		Thread th = new Thread ( () -> { generate ( dartKey, pin, callback ); } );
		th.start();
	}

	private static void generate ( long dartKey, char[] pin, DartCallback callback ) {
		logger.info ( "generate()" );
		// есть ли сертификат с таким Id в списке
		final Map< Long,DartCertificate > list = getDartCertificateList();
		if ( list == null ) {
			logger.error ( "generate() empty list" );
			callback.run ( DartCallback.Code.LOCAL_ERROR );
			return;
		}
		// найдём сертификат
		DartCertificate dartCert = list.get ( dartKey );
		if ( dartCert == null ) {
			logger.error ( "generate() not found" );
			callback.run ( DartCallback.Code.LOCAL_ERROR );
			return;
		}
		// The new key is made through the same module that holds the token of the certificate
		// being renewed.
		iaik.pkcs.pkcs11.Module drv = dartCert.getToken().getSlot().getModule();
		if ( drv == null ) {
			callback.run ( DartCallback.Code.LOCAL_ERROR );
			return;
		}
		String pem = dartCert.getCert_b64();
		if ( pem == null ) {
			logger.error ( "generate() empty pem" );
			callback.run ( DartCallback.Code.LOCAL_ERROR );
			return;
		}
		SecureRandom random = new SecureRandom();
		// A fresh 32-byte nonce goes into both signed blocks and must come back in the server
		// reply.
		byte[] random_nonce = new byte [ 32 ];
		random.nextBytes ( random_nonce );
		logger.info ( "random_nonce: {}", Base64.getEncoder().encodeToString ( random_nonce ) );
		try ( DartModule dart = new DartModule ( pin ); ) {
			dart.bridge ( drv );
			// Runs on the same token before generation; what it removes is decided inside
			// DartModule.delete.
			dart.delete ( dartCert.getToken() );
			// сгенерировать новую пару ключей
			DartKey newKey = dart.generate ( dartCert.getToken(), 1 );
			if ( newKey == null ) {
				callback.run ( DartCallback.Code.LOCAL_ERROR );
				return;
			}
			//
			// Подписаться.
			// Пошлём данные для двух подписаний:
			//  - данные для подписи своим старым ключем
			//  - подписанные данные нового ключем (заодно дказывающие старому ключу что ключ нам принадлежит)
			// 
			byte[] data1 = Rust.concatenateByteArrays ( random_nonce, newKey.getId(), dartCert.getCertBytes(), newKey.getKeyBytes() );
			DartSignature signature1 = dart.sign ( dartCert.getToken(), newKey.getId(), data1 );
			if ( signature1 == null ) {
				callback.run ( DartCallback.Code.LOCAL_ERROR );
				return;
			}
			// The old key then signs data1 followed by the first signature, binding the old
			// certificate's holder to the new key.
			byte[] data2 = Rust.concatenateByteArrays ( data1, signature1.signature() );
			DartSignature signature2 = dart.sign ( dartCert.getToken(), dartCert.getId(), data2 );
			if ( signature2 == null ) {
				callback.run ( DartCallback.Code.LOCAL_ERROR );
				return;
			}
			// Checks both signatures locally, against the new public key and the old certificate's
			// key; the results are only logged.
			boolean v1 = DartPki.verify ( newKey.getKey(), signature1.signature(), data1 );
			boolean v2 = DartPki.verify ( dartCert.getCert().getPublicKey(), signature2.signature(), data2 );
			logger.info ( "verify {} {}", v1, v2 );
			//
			// Послать заявку на выпуск нового сертификата
			//
			IssueNewCertificateReq reqJson = new IssueNewCertificateReq (
				Base64.getEncoder().encodeToString ( random_nonce ),
				newKey.getId_b64(),
				dartCert.getCert_b64(),
				newKey.getPubKey_b64(),
				Base64.getEncoder().encodeToString ( signature1.signature() ),
				Base64.getEncoder().encodeToString ( signature2.signature() ),
				dart.getTokenInformation ( dartCert.getToken() ) 
			);
			logger.info ( "generate() hard work done" );
			IssueNewCertificateResp respJson = DartApi.doHttpCall ( "IssueNewCertificate", reqJson, IssueNewCertificateReq.class, IssueNewCertificateResp.class );
			if ( respJson == null ) {
				callback.run ( DartCallback.Code.REMOTE_ERROR );
				return;
			}
			// The reply must echo the same key id and nonce, which ties it to this request; a
			// mismatch counts as a remote failure.
			if ( !reqJson.key_id.equals ( respJson.key_id ) || !reqJson.client_nonce.equals ( respJson.client_nonce ) ) {
				callback.run ( DartCallback.Code.REMOTE_ERROR );
				return;
			}
			// проверка сертификата
			boolean valid = DartPki.checkNew ( respJson.new_certificate, respJson.issuer_certificate );
			if ( !valid ) {
				callback.run ( DartCallback.Code.REMOTE_ERROR );
				return;
			}
			byte[] newDer = Base64.getDecoder().decode ( respJson.new_certificate );
			// удалить сертификат и его ключ
			// и поместить новый сертификат на токен
			boolean putOk = dart.putCertificate ( dartCert.getToken(), newDer, newKey.getId(), dartCert.getId() );
			if ( !putOk ) {
				callback.run ( DartCallback.Code.LOCAL_ERROR );
				return;
			}
			// всё, операция продления сертификата проведена
			logger.info ( "put certificate done" );
			callback.run ( DartCallback.Code.OK );
		} catch ( Exception ex ) {
			logger.error ( "", ex );
			callback.run ( DartCallback.Code.LOCAL_ERROR );
		}
	}

	// 	TESTING
	public static void startGenerateNew() {
		// Runs on its own thread with no callback; results appear only in the log.
		Thread th = new Thread ( DartBoss::generateNew );
		th.start();
	}

	private static void generateNew() {
		logger.info ( "generateNew()" );
		Security.addProvider ( new BouncyCastleProvider() );
		List <iaik.pkcs.pkcs11.Module > drvList = getDriver();
		for ( iaik.pkcs.pkcs11.Module drv : drvList ) {
			logger.info ( "drv: {}", drv );
		}
		iaik.pkcs.pkcs11.Module drv = null;
		for ( iaik.pkcs.pkcs11.Module d : drvList ) {
			// Picks the first module whose description contains the given library name.
			if ( d.toString().contains ( "bit4xpki.dll" ) ) {
				drv = d;
				break;
			}
		}
		if ( drv == null ) {
			logger.error ( "drv not found" );
			return;
		}
		char[] pin = "11111111".toCharArray();
		// Opens the module with a fixed pin and works on the token returned by getToken(0L).
		try ( DartModule dart = new DartModule ( pin ); ) {
			dart.bridge ( drv );
			dart.scanTokens();

            Token tok = dart.getToken ( 0L );
			if ( tok == null ) {
				logger.error ( "tok == null" );
				return;
			}
			// сгенерировать новую пару ключей
			dart.delete ( tok );
			// Passes 2 as the second argument where renewal passes 1; its meaning lies in
			// DartModule.generate.
			DartKey newKey = dart.generate ( tok, 2 );
			if ( newKey == null ) {
				logger.error ( "newKey == null" );
				return;
			}
			logger.info ( "generateNew() done" );
		} catch ( Exception ex ) {
			logger.error ( "", ex );
		}
	}

// 	TESTING
	public static void startPutNew() {
		Thread th = new Thread ( DartBoss::putNew );
		th.start();
	}

	private static void putNew() {
		logger.info ( "putNew()" );
		Security.addProvider ( new BouncyCastleProvider() );
		List <iaik.pkcs.pkcs11.Module > drvList = getDriver();
		for ( iaik.pkcs.pkcs11.Module drv : drvList ) {
			logger.info ( "put drv: {}", drv );
		}
		iaik.pkcs.pkcs11.Module drv = null;
		for ( iaik.pkcs.pkcs11.Module d : drvList ) {
			if ( d.toString().contains ( "bit4xpki.dll" ) ) {
				drv = d;
				break;
			}
		}
		if ( drv == null ) {
			logger.error ( "put drv not found" );
			return;
		}
		char[] pin = "11111111".toCharArray();
		try ( DartModule dart = new DartModule ( pin ); ) {
			dart.bridge ( drv );
			dart.scanTokens();

            Token tok = dart.getToken ( 0L );
			if ( tok == null ) {
				logger.error ( "put tok == null" );
				return;
			}
			// Stores a certificate read from a local file under a fixed key id, with an empty
			// array in place of an old certificate id.
			byte[] id = Rust.hexToBytes ( "D5ABD7F8543BD81A8390E695ABA008F69DE9324253A09A1BD691E3CE6C2A475B" );
			byte[] fileBytes = Files.readAllBytes ( Paths.get("d:\\qq\\csr_cert.crt") );
			boolean putOk = dart.putCertificate ( tok, fileBytes, id, new byte[0] );
			if ( !putOk ) {
				logger.error ( "put not Ok" );
				return;
			}
			// новый сертификат помещён на токен
			logger.info ( "put new certificate done" );
		} catch ( Exception ex ) {
			logger.error ( "", ex );
		}
	}
}
