/*
 * Wraps one X.509 certificate read from a PKCS#11 token, together with its token and object id,
 * and answers the questions the renewal scan asks. decode must succeed first, because the other
 * methods read cert. hasSpecificIssuer and isNearingExpiration pick candidates, and isAlready
 * tells whether another certificate already replaces this one.
 */
package cargo;

import ghesar.DNParser;

import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DartCertificate {

	private static final Logger logger = LoggerFactory.getLogger ( DartCertificate.class );

	// existing certificate to renew
    private final Token token;
    private byte[]						id;
	private X509Certificate				cert; // сертификат

	public DartCertificate ( Token token ) {
		this.token = token;
	}

	/**
	 * Takes the id and DER value of the token object. Returns false when the id is missing or
	 * DartPki cannot parse the DER, and cert then stays null.
	 */
	public boolean decode ( X509PublicKeyCertificate pkcsCert ) {
		id = pkcsCert.getId().getByteArrayValue();
		byte [] der = pkcsCert.getValue().getByteArrayValue();
		if ( id == null ) {
			return false;
		}
		cert = DartPki.certFromDer ( der );
		return cert != null;
	}

    public Token getToken() {
        return token;
    }

	public byte[] getId() {
		return id;
	}

	public X509Certificate getCert() {
		return cert;
	}

	/**
	 * Returns null if the certificate cannot be encoded.
	 */
	public byte[] getCertBytes() {
		try {
			return cert.getEncoded();
		} catch ( CertificateEncodingException ex ) {
		}
		return null;
	}

	//  Формат сертификата об открытом ключе в формате DER, закодированный в base64
	public String getCert_b64() {
		byte [] der;
		try {
			der = cert.getEncoded();
		} catch ( CertificateEncodingException ex ) {
			return null;
		}
		if ( der == null ) {
			return null;
		}
		return Base64.getEncoder().encodeToString ( der );
	}

	// True если эмитент сертификата CN=MoldSign QCA 3A или CN=MDQSign, C=MD
	public boolean hasSpecificIssuer() {
		// Only the C and CN attributes are compared. With the constants on the left of equals, a
		// null from get also gives false.
		final String name = cert.getIssuerX500Principal().getName();
		DNParser dn = new DNParser ( name );
		final String country = dn.get ( "C" );
		final String cn = dn.get ( "CN" );
		// Подходит ли эмитент
		return "MD".equals ( country ) && ( "MoldSign QCA 3A".equals ( cn ) || "MDQSign".equals( cn ) );
	}

	// Истекает ли срок в течение 30 дней
	public boolean isNearingExpiration() {
		final Instant now = Instant.now(); // текущее время
		final Instant notBefore = cert.getNotBefore().toInstant();
		final Instant notAfter = cert.getNotAfter().toInstant();
		final Duration window = Duration.ofDays ( 30 );
        // True only after notBefore and within the last 30 days before notAfter: a certificate
        // ending in 10 days qualifies, while one ending in 31 days or already expired does not.
        return now.isAfter ( notBefore ) && now.isAfter ( notAfter.minus(window) ) && now.isBefore ( notAfter );
	}

	public String getOrganization() {
		final String name = cert.getSubjectX500Principal().getName();
		DNParser dn = new DNParser ( name );
		return dn.get ( "O" );
	}

    // Изучает другой сертификат и может сказать есть ли уже нужный сертификат для текущего
    public boolean isAlready ( X509Certificate oth ) {
        logger.info ( "isAlready 0" );
        // An equal serial number is treated as the same certificate, so a certificate never counts
        // as its own replacement.
        if ( cert.getSerialNumber().equals ( oth.getSerialNumber() ) ) {
            return false;        // не сам себя ищу
        }
        logger.info ( "isAlready 1" );
        String subjectName = cert.getSubjectX500Principal().getName();
		DNParser subjectDn = new DNParser ( subjectName );
        String othName = oth.getSubjectX500Principal().getName();
		DNParser othDn = new DNParser ( othName );
        String subjectCn = subjectDn.get ( "CN" );
        String othCn = othDn.get ( "CN" );
        // A null CN on this certificate never matches; the other certificate's CN must equal it
        // exactly.
        if ( subjectCn == null || !subjectCn.equals ( othCn ) ) {
            return false;
        }
        logger.info ( "isAlready 2" );
		final String name = oth.getIssuerX500Principal().getName();
		DNParser dn = new DNParser ( name );
		final String country = dn.get ( "C" );
		final String cn = dn.get ( "CN" );
		// Подходит ли эмитент
		if ( !"MD".equals ( country ) || !( "MoldSign QCA 3A".equals ( cn ) || "MDQSign".equals( cn ) ) ) {
            return false;
        }
        logger.info ( "isAlready 3" );
		final Instant now = Instant.now(); // текущее время
		final Instant notBefore = oth.getNotBefore().toInstant();
		final Instant notAfter = oth.getNotAfter().toInstant();
		final Duration window = Duration.ofDays ( 30 );
        // The other certificate must be valid now and stay valid for more than 30 days, so a
        // sibling that is itself about to expire does not count. One ending in 45 days counts; one
        // ending in 20 does not.
        if ( !( now.isAfter ( notBefore ) && now.isBefore ( notAfter.minus(window) ) ) ) {
            return false;
        }
        logger.info ( "isAlready 4" );
        return true;
    }
}
