// Stand-in for the certificate renewal service (a remote server that can't be had): answers DartApi's JSON POSTs on 127.0.0.1 from its own state, issuing over BouncyCastle.
package stubs.renewal;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The renewal service on an ephemeral 127.0.0.1 port under /renewal/. It confirms declarations for the
 * organizations it was given, renews certificates it issued (registered with {@link #register}) that are not
 * revoked and are in their last 30 days, and issues the new certificate with its CA key.
 */
public final class RenewalServer {

    /** The client's renewal window (DartCertificate.isNearingExpiration). */
    private static final Duration WINDOW = Duration.ofDays(30);

    /**
     * Serves three JSON POST calls under /renewal/ on a loopback port chosen by start(), which
     * must run before baseUrl() or stop(). The declaration check confirms each listed organization
     * against the set given at construction. The possibility check and the issue call accept only
     * certificates recorded by register() or by an earlier issue, not revoked, and within the 30
     * days before expiry. Issuing verifies two SHA256withRSA proofs over the nonce, key id, old
     * certificate and new key, then signs a one-year certificate with the CA key and records it as
     * renewable. Any refusal, parse failure, unknown call or non-POST request gets a 400 reply
     * with plain text "refused".
     */
    public record Org(long id, String organization) {}
    public record Confirm(long id, boolean confirm) {}
    public record DeclarationReq(List<Org> checklist) {}
    public record DeclarationResp(List<Confirm> checklist) {}
    public record PossibilityReq(String existing_certificate) {}
    public record PossibilityResp(boolean success, boolean confirm) {}
    public record IssueReq(String client_nonce, String key_id, String existing_certificate, String public_key,
            String algorithm_new, String algorithm_existing, String signature_new, String signature_existing) {}
    public record IssueResp(String key_id, String client_nonce, String new_certificate, String issuer_certificate) {}

    private final Moshi moshi = new Moshi.Builder().build();
    private final SecureRandom random = new SecureRandom();
    private final X509Certificate caCert;
    private final PrivateKey caKey;
    private final Set<String> organizations;
    /** Certificates by their base64 DER. */
    private final Set<String> issued = ConcurrentHashMap.newKeySet();
    private final Set<String> revoked = ConcurrentHashMap.newKeySet();
    private volatile boolean wrongNonce;
    private HttpServer server;

    public RenewalServer(X509Certificate caCert, PrivateKey caKey, Set<String> organizations) {
        this.caCert = caCert;
        this.caKey = caKey;
        this.organizations = Set.copyOf(organizations);
    }

    /** Records a certificate as issued by this service, so it may be renewed. */
    public void register(X509Certificate cert) {
        issued.add(der64(cert));
    }

    public void revoke(X509Certificate cert) {
        revoked.add(der64(cert));
    }

    /** When set, IssueNewCertificate answers with a client_nonce other than the one sent. */
    public void setWrongNonce(boolean wrongNonce) {
        this.wrongNonce = wrongNonce;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/renewal/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/renewal/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String api = ex.getRequestURI().getPath().substring("/renewal/".length());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer;
            try {
                if (!"POST".equals(ex.getRequestMethod())) {
                    answer = null;
                } else if (api.equals("CheckDeclarationSubjectPerson")) {
                    answer = json(DeclarationResp.class, declaration(parse(DeclarationReq.class, body)));
                } else if (api.equals("CheckRenewalPossibility")) {
                    answer = json(PossibilityResp.class, possibility(parse(PossibilityReq.class, body)));
                } else if (api.equals("IssueNewCertificate")) {
                    answer = json(IssueResp.class, issue(parse(IssueReq.class, body)));
                } else {
                    answer = null;
                }
            } catch (IOException | GeneralSecurityException | RuntimeException e) {
                answer = null;
            }
            byte[] out = (answer == null ? "refused" : answer).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", answer == null ? "text/plain" : "application/json");
            ex.sendResponseHeaders(answer == null ? 400 : 200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
    }

    private DeclarationResp declaration(DeclarationReq req) {
        List<Confirm> list = new ArrayList<>();
        for (Org org : req.checklist()) {
            list.add(new Confirm(org.id(), organizations.contains(org.organization())));
        }
        return new DeclarationResp(list);
    }

    private PossibilityResp possibility(PossibilityReq req) throws GeneralSecurityException {
        X509Certificate cert = certFromB64(req.existing_certificate());
        return new PossibilityResp(true, renewable(cert));
    }

    /** Null (a refusal) unless both proofs verify and the existing certificate may be renewed. */
    private IssueResp issue(IssueReq req) throws GeneralSecurityException, IOException {
        if (!"RSA_SHA256".equals(req.algorithm_new()) || !"RSA_SHA256".equals(req.algorithm_existing())) {
            return null;
        }
        Base64.Decoder b64 = Base64.getDecoder();
        X509Certificate old = certFromB64(req.existing_certificate());
        if (!renewable(old)) {
            return null;
        }
        byte[] keyBytes = b64.decode(req.public_key());
        PublicKey newKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        // As DartBoss.generate: data1 = nonce || key id || existing certificate DER || new public key DER,
        // data2 = data1 || signature of data1 by the new key.
        byte[] sigNew = b64.decode(req.signature_new());
        byte[] data1 = concat(b64.decode(req.client_nonce()), b64.decode(req.key_id()), old.getEncoded(), keyBytes);
        byte[] data2 = concat(data1, sigNew);
        if (!verify(newKey, sigNew, data1) || !verify(old.getPublicKey(), b64.decode(req.signature_existing()), data2)) {
            return null;
        }
        X509Certificate cert = newCertificate(old, newKey);
        issued.add(der64(cert));
        String nonce = req.client_nonce();
        if (wrongNonce) {
            byte[] other = new byte[32];
            random.nextBytes(other);
            nonce = Base64.getEncoder().encodeToString(other);
        }
        return new IssueResp(req.key_id(), nonce, der64(cert), der64(caCert));
    }

    private boolean renewable(X509Certificate cert) {
        Instant now = Instant.now();
        Instant notAfter = cert.getNotAfter().toInstant();
        return issued.contains(der64(cert)) && !revoked.contains(der64(cert))
                && now.isAfter(notAfter.minus(WINDOW)) && now.isBefore(notAfter);
    }

    /** Old subject and extensions (key identifiers made anew), new key, one year, signed by the CA. */
    private X509Certificate newCertificate(X509Certificate old, PublicKey newKey) throws GeneralSecurityException, IOException {
        try {
            X509CertificateHolder oldHolder = new X509CertificateHolder(old.getEncoded());
            Instant now = Instant.now();
            X509v3CertificateBuilder b = new X509v3CertificateBuilder(
                    X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()),
                    new BigInteger(63, random).add(BigInteger.ONE),
                    Date.from(now.minus(Duration.ofMinutes(1))), Date.from(now.plus(Duration.ofDays(365))),
                    oldHolder.getSubject(),
                    SubjectPublicKeyInfo.getInstance(newKey.getEncoded()));
            JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
            for (Object oid : oldHolder.getExtensionOIDs()) {
                if (!oid.equals(Extension.subjectKeyIdentifier) && !oid.equals(Extension.authorityKeyIdentifier)) {
                    b.copyAndAddExtension((ASN1ObjectIdentifier) oid, oldHolder.getExtension((ASN1ObjectIdentifier) oid).isCritical(), oldHolder);
                }
            }
            b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(newKey));
            b.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(caCert.getPublicKey()));
            String alg = "RSA".equals(caKey.getAlgorithm()) ? "SHA256withRSA" : "SHA256withECDSA";
            return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder(alg).build(caKey)));
        } catch (OperatorCreationException e) {
            throw new GeneralSecurityException(e);
        }
    }

    /** As DartPki.verify: SHA256withRSA over the SHA-256 digest of the data. */
    private static boolean verify(PublicKey key, byte[] sig, byte[] data) throws GeneralSecurityException {
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initVerify(key);
        s.update(MessageDigest.getInstance("SHA-256").digest(data));
        return s.verify(sig);
    }

    private static String der64(X509Certificate cert) {
        try {
            return Base64.getEncoder().encodeToString(cert.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static X509Certificate certFromB64(String b64) throws GeneralSecurityException {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(b64)));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.writeBytes(p);
        }
        return out.toByteArray();
    }

    private <T> T parse(Class<T> type, String body) throws IOException {
        T value = moshi.adapter(type).fromJson(body);
        if (value == null) {
            throw new IOException("empty request");
        }
        return value;
    }

    private <T> String json(Class<T> type, T value) {
        return value == null ? null : moshi.adapter(type).toJson(value);
    }
}
