/*
 * Turns an RSA or EC public key object read from a PKCS#11 token into a java.security PublicKey,
 * paired with the token object id. decodeRSA or decodeEC must succeed before getKey, getKeyBytes
 * or getPubKey_b64 are used, since these read pubKey, which stays null on failure.
 */
package cargo;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;

import java.io.IOException;
import java.security.PublicKey;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DartKey {

	private static final Logger logger = LoggerFactory.getLogger ( DartKey.class );

	// RSA RSAPublicKey iaik.pkcs.pkcs11.objects.RSAPublicKey
	// EC ECDSAPublicKey
	private PublicKey					pubKey;
	private final byte []				id;

	public DartKey ( byte [] id ) {
		this.id = id;
	}

	public boolean decodeRSA ( RSAPublicKey key ) {
		// Modulus and exponent arrive as unsigned big-endian bytes, and DartPki builds the key
		// from them.
		byte [] pkcsModulus = key.getModulus().getByteArrayValue();
		byte [] pkcsExponent = key.getPublicExponent().getByteArrayValue();
		pubKey = DartPki.rsaKeyFromBytes ( pkcsModulus, pkcsExponent );
		if ( pubKey != null ) {
			logger.info ( "rsa pub key\n{}\n", getPubKey_b64() );
		}
		return pubKey != null;
	}

	public boolean decodeEC ( ECDSAPublicKey key ) {
		byte [] ecPoint = key.getEcPoint().getByteArrayValue(); // 04 41
		byte [] ecParams = key.getEcdsaParams().getByteArrayValue(); //   OID кривой, DER
		String curveName = null;
		byte [] affineX = null;
		byte [] affineY = null;
		try {
			ASN1Object ecPointAsn = DerCoder.decode ( ecPoint );
			if ( ASN.OCTET_STRING.equals ( ecPointAsn.getAsnType() ) ) {
				OCTET_STRING pubOctets = (OCTET_STRING) ecPointAsn;
				// The point arrives DER-encoded as an OCTET STRING wrapping the uncompressed
				// point, so decoding strips that wrapper.
				byte [] pubPoint = pubOctets.getWholeValue(); // 04 || X || Y
				logger.info ( "pubPoint.length {}", pubPoint.length );
				logger.info ( "pubPoint {}", Rust.bytesToHex ( pubPoint ) );
				// AffineCoordinates ::= SEQUENCE {
				// x INTEGER,
				// y INTEGER
				// }
				int length = ( pubPoint.length - 1 ) >>> 1;
				affineX = new byte [ length ];
				System.arraycopy ( pubPoint, 1, affineX, 0, length );
				affineY = new byte [ length ];
				System.arraycopy ( pubPoint, 1+length, affineY, 0, length );
				logger.info ( "affineX {}", Rust.bytesToHex ( affineX ) );
				logger.info ( "affineY {}", Rust.bytesToHex ( affineY ) );
			}
			ASN1Object ecParamsAsn = DerCoder.decode ( ecParams );
			if ( ASN.ObjectID.equals ( ecParamsAsn.getAsnType() ) ) {
				ObjectID id = (ObjectID) ecParamsAsn;
				String oid = id.getID();
				logger.info ( "oid {}", oid );
				// Only these three named curves are accepted; any other OID fails here.
				if ( "1.2.840.10045.3.1.7".equals ( oid ) ) {
					curveName = "secp256r1";
				} else if ( "1.3.132.0.34".equals ( oid ) ) {
					curveName = "secp384r1";
				} else if ( "1.3.132.0.35".equals ( oid ) ) {
					curveName = "secp521r1";
				} else {
					logger.error ( "unsupported curve" );
					return false;
				}
			}
		} catch ( CodingException | IOException ex ) {
			logger.error ( "", ex );
			return false;
		}
		// A field stays null when ecPoint is not an OCTET STRING or ecParams is not an OID, and
		// decoding then ends here with false.
		if ( affineX == null || affineY == null || curveName == null ) {
			logger.error ( "unrecognised key" );
			return false;
		}
		pubKey = DartPki.ecKeyFromBytes ( affineX, affineY, curveName );
		if ( pubKey != null ) {
			logger.info ( "ec pub key\n{}\n", getPubKey_b64() );
		}
		return pubKey != null;
	}

    public PublicKey getKey() {
        return pubKey;
    }

	public byte [] getId() {
		return id;
	}

	// значение в base64
	public String getId_b64() {
		// Кодирование байтового массива в Base64
		return Base64.getEncoder().encodeToString ( id );
	}

	/**
	 * Encoded key as returned by PublicKey.getEncoded; it is part of the data both renewal
	 * signatures cover.
	 */
	public byte[] getKeyBytes() {
		return pubKey.getEncoded();
	}

	// Публичный ключ в кодировке DER, закодированный в base64
	public String getPubKey_b64() {
		final byte[] der = pubKey.getEncoded();
		if ( der == null ) {
			return null;
		}
		return Base64.getEncoder().encodeToString ( der );
	}
}
