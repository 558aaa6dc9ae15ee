/*
 * Wraps a PKCS#11 module to manage its tokens: it lists tokens in present slots, collects their
 * X.509 certificates, generates RSA or EC key pairs, signs data, stores certificates and purges
 * objects that lack a partner. The module comes from init, which loads and initializes a library,
 * or from bridge, which adopts one that is already running; close finalizes only the first kind.
 * scanTokens must run before getToken and scanCertificates, which otherwise return null. Each
 * token operation opens its own session, logs in as user when a PIN was given, and logs out and
 * closes the session in a finally block, logging cleanup errors instead of throwing them. Objects
 * that belong together share one CKA_ID: generate gives both keys the same random 32-byte ID,
 * putCertificate stores a certificate under a given ID, and delete keeps only the IDs that have a
 * certificate, a public key and a private key.
 */
package cargo;

import cargo.model.TokenInformation;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DartModule implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(DartModule.class);
    /**
     * Shared by all instances, so the keys that scanCertificates hands out are distinct within the
     * JVM; it starts at 1 and only increments.
     */
    private static final AtomicLong counter = new AtomicLong(1);
    /**
     * PIN for user login in generate, sign, delete and putCertificate; when it is null those
     * methods run without logging in. The array is stored as given, not copied.
     */
    private final char[] password;
    private iaik.pkcs.pkcs11.Module module;
    /**
     * True when the module came through bridge; close then leaves finalization to the module's
     * owner.
     */
    private boolean isExternal;
    /**
     * Filled by scanTokens and null until then; getToken and scanCertificates treat null as not
     * yet scanned.
     */
    private List<Token> tokenList;

    /**
     * When true, putCertificate returns true without writing anything.
     */
    private static final boolean skipPut = false; // true => testing
    /**
     * When true, delete still groups and logs every object but destroys none.
     */
    private static final boolean skipDelete = false; // true => keep all

    DartModule(char[] pin) {
        this.tokenList = null;
        this.module = null;
        this.isExternal = false;
        this.password = pin;
    }

    /**
     * Returns 1, 2, 3 and so on across all instances and threads; AtomicLong makes concurrent
     * callers get distinct values.
     */
    private static long atomicLongKey() {
        return counter.getAndIncrement();
    }

    public void init(
            String library
    ) throws
            IOException,
            TokenException {
        // Loads the PKCS#11 library at the given path; initialize(null) must follow before any
        // slot or token call.
        this.module = iaik.pkcs.pkcs11.Module.getInstance(library);
        module.initialize(null);
    }

    @Override
    public void close() throws Exception {
        // Only a module loaded by init is finalized, so a bridged module stays initialized for its
        // owner. A finalize failure is logged and then rethrown.
        if (module != null && !isExternal) {
            try {
                module.finalize(null);
            } catch (Exception ex) {
                logger.error("", ex);
                throw ex;
            }
        }
    }

    /**
     * Adopts a module that is already initialized, in place of init; scanTokens still has to be
     * called afterwards.
     */
    public void bridge(
            final iaik.pkcs.pkcs11.Module module
    ) {
        this.module = module;
        this.isExternal = true;
    }

    /**
     * Returns null when the token info cannot be read. The text fields are trimmed because PKCS#11
     * pads them with blanks to a fixed length.
     */
    public TokenInformation getTokenInformation(Token token) {
        TokenInfo info;
        try {
            info = token.getTokenInfo();
        } catch (TokenException ex) {
            logger.error("", ex);
            return null;
        }
        return new TokenInformation(
                info.getLabel().trim(),
                info.getManufacturerID().trim(),
                info.getModel().trim(),
                info.getSerialNumber().trim(),
                token.getSlot().getSlotID(),
                token.getSlot().getModule().toString().trim()
        );
    }

    /**
     * Replaces tokenList with one token for each slot that has a token present
     * (getSlotList(true)). Without a module it does nothing and leaves any earlier list in place.
     */
    public void scanTokens() throws TokenException {
        if (module == null) return;
        tokenList = new ArrayList<>();
        var slots = module.getSlotList(true);
        for (var slot : slots) {
            Token token = slot.getToken();
            tokenList.add(token);
        }
    }

    /**
     * Linear search by token ID over the last scan; returns null when no scan has run or no ID
     * matches. All token IDs are logged first.
     */
    public Token getToken(long id) {
        if (module == null || tokenList == null) return null;
        for (var token : tokenList) {
            logger.info("token: {}", token.getTokenID());
        }
        for (var token : tokenList) {
            if (token.getTokenID() == id) {
                return token;
            }
        }
        return null;
    }

    /**
     * Collects the certificates of every scanned token into one map keyed by fresh counter values,
     * so the keys change on each call even for the same certificate. Returns null before
     * scanTokens.
     */
    public Map<Long, DartCertificate> scanCertificates() throws TokenException {
        if (module == null || tokenList == null) return null;
        Map<Long, DartCertificate> certList = new HashMap<>();
        for (var token : tokenList) {
            searchCertificates(token, certList);
        }
        return certList;
    }

    /**
     * Adds one entry for each certificate on the token that DartCertificate.decode accepts;
     * certificates it rejects are skipped without a log entry.
     */
    private void searchCertificates(Token token, Map<Long, DartCertificate> certList) throws TokenException {
        Session session = null;
        try {
            // Read-only session without login, so under PKCS#11 rules private objects are not
            // found, only public ones such as certificates.
            session = token.openSession(true, false, null, null);
            X509PublicKeyCertificate template = new X509PublicKeyCertificate();
            session.findObjectsInit(template);
            try {
                // Fetches one object per call until the search returns an empty array.
                while (true) {
                    iaik.pkcs.pkcs11.objects.Object[] arr = session.findObjects(1);
                    if (arr.length == 0) {
                        break;
                    }
                    iaik.pkcs.pkcs11.objects.Object pkcsObj = arr[0];
                    if (pkcsObj instanceof X509PublicKeyCertificate certObj) {
                        DartCertificate dart = new DartCertificate(token);
                        var ok = dart.decode(certObj);
                        if (ok) {
                            certList.put(atomicLongKey(), dart);
                        }
                    }
                }
            } finally {
                // findObjectsFinal must end the search before the session closes; its failure is
                // only logged so the close below still runs.
                try {
                    session.findObjectsFinal();
                } catch (Exception ex) {
                    logger.error("", ex);
                }
            }
        } finally {
            if (session != null) {
                try {
                    session.closeSession();
                } catch (Exception ex) {
                    logger.error("", ex);
                }
            }
        }
    }

    /**
     * Creates a persistent key pair on the token: algo 1 gives 2048-bit RSA, algo 2 gives EC on
     * the curve named below, and any other value logs and returns null. Returns the public key
     * decoded into a DartKey that carries the new ID, or null if decoding fails.
     */
    public DartKey generate(Token token, int algo) throws TokenException {
        Session session = null;
        boolean loggedIn = false;
        try {
            // Read-write session, needed to create token objects.
            session = token.openSession(true, true, null, null);
            if (password != null) {
                session.login(Session.UserType.USER, password);
                loggedIn = true;
            }
            // Both keys get this same random ID, which lets delete and putCertificate pair them
            // with a certificate later.
            byte[] id = session.generateRandom(32); // 256 bits
            logger.info("generate() new key_id: {}", Rust.bytesToHex(id));
            char[] label = "Moldova".toCharArray();
            Date date = new Date();
            Mechanism mechanism;
            PublicKey publicTemplate;
            PrivateKey privateTemplate;
            if (algo == 1) {
                mechanism = new Mechanism(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN);
                RSAPublicKey pub = new RSAPublicKey();
                RSAPrivateKey pri = new RSAPrivateKey();
                pub.getModulusBits().setLongValue(2048L);
                publicTemplate = pub;
                privateTemplate = pri;
            } else if (algo == 2) {
                mechanism = new Mechanism(PKCS11Constants.CKM_ECDSA_KEY_PAIR_GEN);
                ECDSAPublicKey pub = new ECDSAPublicKey();
                ECDSAPrivateKey pri = new ECDSAPrivateKey();
                // CKA_EC_PARAMS takes the DER encoding of the curve's object identifier, so the
                // OID is DER-encoded first.
                ObjectID curveObjectID = new ObjectID("1.2.840.10045.3.1.7");
                byte[] curve = DerCoder.encode(curveObjectID); // "prime256v1"
                pub.getEcdsaParams().setByteArrayValue(curve);
                publicTemplate = pub;
                privateTemplate = pri;
            } else {
                logger.error("");
                return null;
            }
            // Both templates get the same ID, label and start date; key attributes not set here
            // are left to the token's defaults.
            publicTemplate.getToken().setBooleanValue(true); // persistent token object
            publicTemplate.getId().setByteArrayValue(id);
            publicTemplate.getLabel().setCharArrayValue(label);
            publicTemplate.getStartDate().setDateValue(date);
            privateTemplate.getToken().setBooleanValue(true); // persistent token object
            privateTemplate.getId().setByteArrayValue(id);
            privateTemplate.getLabel().setCharArrayValue(label);
            privateTemplate.getStartDate().setDateValue(date);
            KeyPair key = session.generateKeyPair(mechanism, publicTemplate, privateTemplate);
            PublicKey pubKey = key.getPublicKey();
            // The class of the generated public key follows the mechanism chosen above, RSA for
            // algo 1 and EC for algo 2.
            if (pubKey instanceof RSAPublicKey rsaKey) {
                DartKey dart = new DartKey(id);
                var ok = dart.decodeRSA(rsaKey);
                if (ok) {
                    return dart;
                } else {
                    return null;
                }
            } else if (pubKey instanceof ECDSAPublicKey ecKey) {
                DartKey dart = new DartKey(id);
                var ok = dart.decodeEC(ecKey);
                if (ok) {
                    return dart;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } finally {
            // Log out before closing. loggedIn is set only after login succeeds, so a failed login
            // is never followed by logout.
            if (loggedIn) {
                try {
                    session.logout();
                } catch (Exception ex) {
                    logger.error("", ex);
                }
            }
            if (session != null) {
                try {
                    session.closeSession();
                } catch (Exception ex) {
                    logger.error("", ex);
                }
            }
        }
    }

    /**
     * Computes SHA-256 of dataToSign on the token, then signs that 32-byte hash with the RSA
     * private key whose ID equals keyId. Returns null when no such key exists or the token returns
     * no signature.
     */
    public DartSignature sign(Token token, byte[] keyId, byte[] dataToSign) throws TokenException {
        Session session = null;
        boolean loggedIn = false;
        try {
            session = token.openSession(true, false, null, null);
            if (password != null) {
                session.login(Session.UserType.USER, password);
                loggedIn = true;
            }
            // digest is a single-part operation, so digestInit must come before it on the same
            // session.
            Mechanism digestMechanism = new Mechanism(PKCS11Constants.CKM_SHA256);
            session.digestInit(digestMechanism);
            // Buffer sized to the 32-byte SHA-256 output.
            byte[] hash = new byte[32]; // SHA-256
            session.digest(dataToSign, 0, dataToSign.length, hash, 0, hash.length);
            logger.info("sign() hash: {}", Base64.getEncoder().encodeToString(hash));
            RSAPrivateKey key = searchPrivateKey(session, keyId);
            if (key == null) {
                logger.error("sign() private key not found");
                return null;
            }
            // This mechanism hashes its input again, so the signature covers SHA-256 of the hash;
            // DartPki.verify does the same two steps, so the two agree.
            Mechanism signMechanism = new Mechanism(PKCS11Constants.CKM_SHA256_RSA_PKCS);
            session.signInit(signMechanism, key);
            byte[] signature = session.sign(hash);
            if (signature == null) {
                return null;
            } else {
                return new DartSignature(signature);
            }
        } finally {
            if (loggedIn) {
                try {
                    session.logout();
                } catch (Exception ex) {
                    logger.error("", ex);
                }
            }
            if (session != null) {
                try {
                    session.closeSession();
                } catch (Exception ex) {
                    logger.error("", ex);
                }
            }
        }
    }

    /**
     * Searches with an RSA private key template set to keyId and returns the first RSA private key
     * whose ID matches byte for byte, or null. It finds only RSA keys, so sign cannot use a key
     * made with algo 2 in generate.
     */
    private RSAPrivateKey searchPrivateKey(Session session, byte[] keyId) throws TokenException {
        logger.info("searchPrivateKey: {}", Rust.bytesToHex(keyId));
        RSAPrivateKey privateKey = null;
        RSAPrivateKey searchTemplate = new RSAPrivateKey();
        searchTemplate.getId().setByteArrayValue(keyId);
        session.findObjectsInit(searchTemplate);
        try {
            while (true) {
                iaik.pkcs.pkcs11.objects.Object[] objects = session.findObjects(1);
                if (objects.length == 0) {
                    break;
                }
                iaik.pkcs.pkcs11.objects.Object pkcsObj = objects[0];
                // Checks the ID again, so only an exact byte match is returned.
                if (pkcsObj instanceof RSAPrivateKey key) {
                    if (Arrays.equals(keyId, key.getId().getByteArrayValue())) {
                        privateKey = key;
                        break;
                    }
                }
            }
        } finally {
            // Ends the search even when findObjects throws; an exception from this call is not
            // caught here and propagates.
            session.findObjectsFinal();
        }
        return privateKey;
    }

    /**
     * Removes every token object that is not part of a complete, currently valid set of
     * certificate, public key and private key sharing one ID. It first lists all objects and
     * groups them by hex ID, then destroys in passes: certificates, then public keys, then private
     * keys, then objects of any other class.
     */
    public void delete(Token token) throws TokenException {
        Session session = null;
        boolean loggedIn = false;
        try {
            session = token.openSession(true, true, null, null);
            if (password != null) {
                session.login(Session.UserType.USER, password);
                loggedIn = true;
            }
            Map<String, X509PublicKeyCertificate> certificate = new HashMap<>();
            Map<String, PublicKey> publicKey = new HashMap<>();
            Map<String, PrivateKey> privateKey = new HashMap<>();
            Set<iaik.pkcs.pkcs11.objects.Object> unknown = new HashSet<>();
            // A null template matches every object the logged-in session can see.
            session.findObjectsInit(null);
            try {
                while (true) {
                    iaik.pkcs.pkcs11.objects.Object[] arr = session.findObjects(1);
                    if (arr.length == 0) {
                        break;
                    }
                    iaik.pkcs.pkcs11.objects.Object pkcsObj = arr[0];
                    // Each map keeps one object per ID; when two objects of the same kind share an
                    // ID, only the last one found is kept and handled below.
                    if (pkcsObj instanceof X509PublicKeyCertificate cert) {
                        certificate.put(
                                Rust.bytesToHex(cert.getId().getByteArrayValue()),
                                cert
                        );
                    } else if (pkcsObj instanceof PublicKey pubKeyItem) {
                        publicKey.put(
                                Rust.bytesToHex(pubKeyItem.getId().getByteArrayValue()),
                                pubKeyItem
                        );
                    } else if (pkcsObj instanceof PrivateKey privKeyItem) {
                        privateKey.put(
                                Rust.bytesToHex(privKeyItem.getId().getByteArrayValue()),
                                privKeyItem
                        );
                    } else {
                        unknown.add(pkcsObj);
                    }
                }
            } finally {
                session.findObjectsFinal();
            }
            logger.info("delete() found {} {} {} {}", certificate.size(), publicKey.size(), privateKey.size(), unknown.size());
            /* DELETE */
            Set<String> drop = new HashSet<>();
            // A certificate is destroyed when either key with its ID is missing, or when
            // DartPki.isValid rejects its DER, which covers expired, not-yet-valid and unparseable
            // certificates. Example: ID aa with a valid certificate and both keys stays; ID bb
            // with a certificate and only a private key loses its certificate.
            for (String k : certificate.keySet()) {
                if (publicKey.containsKey(k) == false
                        || privateKey.containsKey(k) == false
                ) {
                    logger.info("delete certificate {}", k);
                    if (skipDelete == false) {
                        session.destroyObject(certificate.get(k));
                    }
                    drop.add(k);
                } else {
                    X509PublicKeyCertificate cert = certificate.get(k);
                    byte[] certDer = cert.getValue().getByteArrayValue();
                    if (DartPki.isValid(certDer) == false) {
                        logger.info("delete expired certificate {}", k);
                        if (skipDelete == false) {
                            session.destroyObject(certificate.get(k));
                        }
                        drop.add(k);
                    }
                }
            }
            // Removed after the loop, since removing from keySet while iterating it throws
            // ConcurrentModificationException; from here on certificate holds only the IDs that
            // survive.
            certificate.keySet().removeAll(drop);
            // A public key whose ID has no surviving certificate is destroyed; the next loop does
            // the same for private keys, so in the example above the private key bb goes there, as
            // do both keys of any ID that never had a certificate.
            for (String k : publicKey.keySet()) {
                if (certificate.containsKey(k)) {
                    /* ok */
                } else {
                    logger.info("delete publicKey {}", k);
                    if (skipDelete == false) {
                        session.destroyObject(publicKey.get(k));
                    }
                }
            }
            for (String k : privateKey.keySet()) {
                if (certificate.containsKey(k)) {
                    /* ok */
                } else {
                    logger.info("delete privateKey {}", k);
                    if (skipDelete == false) {
                        session.destroyObject(privateKey.get(k));
                    }
                }
            }
            // Objects that are neither certificates nor public or private keys are destroyed
            // whatever their ID.
            for (iaik.pkcs.pkcs11.objects.Object k : unknown) {
                logger.info("delete unknown");
                if (skipDelete == false) {
                    session.destroyObject(k);
                }
            }
        } finally {
            if (loggedIn) {
                try {
                    session.logout();
                } catch (Exception ex) {
                    logger.error("", ex);
                }
            }
            if (session != null) {
                try {
                    session.closeSession();
                } catch (Exception ex) {
                    logger.error("", ex);
                }
            }
        }
    }

    /**
     * Stores certDer as a persistent certificate with ID newId, so that delete pairs it with keys
     * sharing that ID. Returns false for null or unparseable DER, or when no object is created.
     */
    public boolean putCertificate(Token token, byte[] certDer, byte[] newId, byte[] oldId) throws TokenException {
        // skipPut is checked before certDer, so with it set even null input reports success.
        if (skipPut) return true;
        if (certDer == null) return false;
        X509Certificate certificate;
        try {
            // Parsing gives the serial number, issuer and subject, which PKCS#11 stores as
            // separate certificate attributes.
            certificate = new X509Certificate(certDer);
        } catch (CertificateException ex) {
            logger.error("decode certificate", ex);
            return false;
        }
        Name issuerDN = (Name) certificate.getIssuerDN();
        Name subjectDN = (Name) certificate.getSubjectDN();
        BigInteger serialNumber = certificate.getSerialNumber();
        INTEGER asn1Integer = new INTEGER(serialNumber);
        byte[] serial;
        try {
            // CKA_SERIAL_NUMBER takes the DER encoding of the INTEGER, tag and length included,
            // not the bare number bytes.
            serial = new ASN1(asn1Integer).toByteArray();
        } catch (CodingException ex) {
            logger.error("decode certificate", ex);
            return false;
        }
        Session session = null;
        boolean loggedIn = false;
        try {
            // Read-write session, needed for createObject; the certificate is parsed before this,
            // so bad DER never opens a session.
            session = token.openSession(true, true, null, null);
            if (password != null) {
                session.login(Session.UserType.USER, password);
                loggedIn = true;
            }
            char[] label = "Moldova".toCharArray();
            Date date = new Date();
            X509PublicKeyCertificate certificateTemplate = new X509PublicKeyCertificate();
            certificateTemplate.getToken().setBooleanValue(true); // persistent token object
            // This should equal the ID that generate gave the key pair, or the next delete
            // destroys this certificate as unpaired.
            certificateTemplate.getId().setByteArrayValue(newId);
            certificateTemplate.getLabel().setCharArrayValue(label);
            certificateTemplate.getStartDate().setDateValue(date);
            certificateTemplate.getValue().setByteArrayValue(certDer);
            certificateTemplate.getSerialNumber().setByteArrayValue(serial);
            certificateTemplate.getIssuer().setByteArrayValue(issuerDN.getEncoded());
            certificateTemplate.getSubject().setByteArrayValue(subjectDN.getEncoded());
            // Create the certificate on the token
            return session.createObject(certificateTemplate) != null;
        } finally {
            if (loggedIn) {
                try {
                    session.logout();
                } catch (Exception ex) {
                    logger.error("", ex);
                }
            }
            if (session != null) {
                try {
                    session.closeSession();
                } catch (Exception ex) {
                    logger.error("", ex);
                }
            }
        }
    }
}
