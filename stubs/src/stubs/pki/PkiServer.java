// Stands in for the qualified CA's CRL, OCSP and TSA services (they can't be had): small real servers on 127.0.0.1.
package stubs.pki;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * CRL publication ({@code /crl/<ca>.crl}), an RFC 6960 OCSP responder ({@code /ocsp}) and an RFC 3161 TSA
 * ({@code /tsa}, any path below too) over a {@link TestPki}, on 127.0.0.1 and an ephemeral port. Every answer is
 * computed from the request and the CA's state; the public fields let a test make the answers faulty.
 */
public final class PkiServer implements AutoCloseable {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private volatile TestPki pki;
    /** Signs OCSP answers when set (e.g. a certificate without OCSPSigning); by default the responder
     *  certificate for the certificates of its own CA and the CA itself for others. */
    public volatile TestPki.Issued ocspSigner;
    /** OCSP answers are dated this many ms back (thisUpdate, and nextUpdate a day later; producedAt stays now). */
    public volatile long ocspAge;
    /** Signs TSA tokens when set (e.g. a TSA of a CA outside trusted.jks); by default the PKI's TSA. */
    public volatile TestPki.Issued tsaSigner;
    /** The TSA answers with the request's nonce plus one. */
    public volatile boolean wrongNonce;
    /** The TSA answers with the request's imprint with its first byte flipped. */
    public volatile boolean wrongImprint;
    /** The TSA refuses every request: status rejection, with no failure info. */
    public volatile boolean rejecting;

    private PkiServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/crl/", ex -> answer(ex, "application/pkix-crl", this::crl));
        http.createContext("/ocsp", ex -> answer(ex, "application/ocsp-response", this::ocsp));
        http.createContext("/tsa", ex -> answer(ex, "application/timestamp-reply", this::tsa));
    }

    /** Makes a PKI in {@code dir} whose certificates name this server's CRL and OCSP URLs, and serves it. */
    public static PkiServer start(Path dir) throws Exception {
        PkiServer server = new PkiServer();
        server.pki = TestPki.create(dir, server.url());
        server.http.start();
        return server;
    }

    /** Serves an existing PKI (its certificates may name file: CRLs). */
    public static PkiServer start(TestPki pki) throws IOException {
        PkiServer server = new PkiServer();
        server.pki = pki;
        server.http.start();
        return server;
    }

    public TestPki pki() {
        return pki;
    }

    /** {@code http://127.0.0.1:<port>} */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String ocspUrl() {
        return url() + "/ocsp";
    }

    public String tsaUrl() {
        return url() + "/tsa";
    }

    public String crlUrl(TestPki.Ca ca) {
        return url() + "/crl/" + ca.name + ".crl";
    }

    public void stop() {
        http.stop(0);
    }

    @Override
    public void close() {
        stop();
    }

    private interface Handler {
        byte[] handle(HttpExchange exchange) throws Exception;
    }

    private static void answer(HttpExchange exchange, String type, Handler handler) throws IOException {
        try {
            byte[] body;
            try {
                body = handler.handle(exchange);
            } catch (Exception e) {
                body = null;
            }
            if (body == null) {
                // Every exception a handler throws ends in an empty 404. That includes a body that
                // is not a valid time-stamp request, and any OCSP failure after the request was
                // parsed. RFC 3161 instead has a TSA answer a request it cannot read with a
                // TimeStampResp of status rejection and failure info badDataFormat. RFC 6960 has a
                // responder report its own failures as an OCSPResponse of status internalError.
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private byte[] crl(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        for (TestPki.Ca ca : pki.cas) {
            if (path.equals("/crl/" + ca.name + ".crl")) {
                return ca.crl();
            }
        }
        return null;
    }

    private byte[] ocsp(HttpExchange exchange) throws Exception {
        OCSPReq request;
        try {
            // Only the request body is parsed. An OCSP request sent by GET with the request
            // encoded in the URL path, which RFC 6960 also allows, is never read from that path
            // here.
            request = new OCSPReq(body(exchange));
        } catch (IOException e) {
            return new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
        }
        Req[] requests = request.getRequestList();
        TestPki.Issued signer = ocspSigner;
        List<Answer> answers = new ArrayList<>();
        for (Req req : requests) {
            CertificateID id = req.getCertID();
            TestPki.Ca ca = caOf(id);
            CertificateStatus status;
            if (ca == null || !ca.issued.contains(id.getSerialNumber())) {
                status = new UnknownStatus();
            } else {
                Date revoked = ca.revoked.get(id.getSerialNumber());
                status = revoked == null ? CertificateStatus.GOOD : new RevokedStatus(revoked, CRLReason.unspecified);
            }
            if (signer == null && ca != null) {
                // The responder certificate answers for its own CA; any other CA answers for itself.
                signer = ca == pki.ocsp.issuer() ? pki.ocsp : new TestPki.Issued(ca.cert, ca.key, ca.parent);
            }
            answers.add(new Answer(id, status));
        }
        if (signer == null) {
            signer = pki.ocsp;
        }
        BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(
                X500Name.getInstance(signer.cert().getSubjectX500Principal().getEncoded())));
        Date now = new Date();
        Date thisUpdate = new Date(now.getTime() - ocspAge);
        for (Answer a : answers) {
            builder.addResponse(a.id, a.status, thisUpdate, new Date(thisUpdate.getTime() + TestPki.DAY), null);
        }
        Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null) {
            builder.setResponseExtensions(new Extensions(nonce));
        }
        X509CertificateHolder[] chain = new X509CertificateHolder[signer.chain().length];
        for (int i = 0; i < chain.length; i++) {
            chain[i] = new JcaX509CertificateHolder(signer.chain()[i]);
        }
        var basic = builder.build(TestPki.signer(signer.key()), chain, now);
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic).getEncoded();
    }

    private record Answer(CertificateID id, CertificateStatus status) { }

    /** The CA whose name and key hashes the request's CertID carries, or null. */
    private TestPki.Ca caOf(CertificateID id) throws Exception {
        DigestCalculator digest = new JcaDigestCalculatorProviderBuilder().build()
                .get(new AlgorithmIdentifier(id.getHashAlgOID()));
        for (TestPki.Ca ca : pki.cas) {
            CertificateID mine = new CertificateID(digest, new JcaX509CertificateHolder(ca.cert), id.getSerialNumber());
            if (Arrays.equals(mine.getIssuerNameHash(), id.getIssuerNameHash())
                    && Arrays.equals(mine.getIssuerKeyHash(), id.getIssuerKeyHash())) {
                return ca;
            }
        }
        return null;
    }

    private byte[] tsa(HttpExchange exchange) throws Exception {
        TimeStampRequest request = new TimeStampRequest(body(exchange));
        if (rejecting) {
            return new TimeStampResp(new PKIStatusInfo(PKIStatus.rejection), null).getEncoded();
        }
        TestPki.Issued tsa = tsaSigner != null ? tsaSigner : pki.tsa;
        DigestCalculator sha256 = new JcaDigestCalculatorProviderBuilder().build()
                .get(new AlgorithmIdentifier(TSPAlgorithms.SHA256));
        var tokens = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA",
                tsa.key(), tsa.cert()), sha256, new ASN1ObjectIdentifier(TestPki.TSA_POLICY));
        tokens.addCertificates(new JcaCertStore(List.of(tsa.chain())));
        TimeStampRequest answered = request;
        if (wrongNonce || wrongImprint) {
            TimeStampRequestGenerator altered = new TimeStampRequestGenerator();
            altered.setCertReq(request.getCertReq());
            if (request.getReqPolicy() != null) {
                altered.setReqPolicy(request.getReqPolicy());
            }
            byte[] imprint = request.getMessageImprintDigest().clone();
            if (wrongImprint) {
                imprint[0] ^= 1;
            }
            BigInteger nonce = request.getNonce();
            if (wrongNonce) {
                nonce = nonce == null ? BigInteger.ONE : nonce.add(BigInteger.ONE);
            }
            answered = nonce == null ? altered.generate(request.getMessageImprintAlgOID(), imprint)
                    : altered.generate(request.getMessageImprintAlgOID(), imprint, nonce);
        }
        var responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
        return responses.generate(answered, new BigInteger(63, RANDOM), new Date()).getEncoded();
    }

    /** Writes a PKI to the folder given (default ./test-pki) and serves it until killed. */
    public static void main(String[] args) throws Exception {
        PkiServer server = start(Path.of(args.length > 0 ? args[0] : "test-pki").toAbsolutePath());
        System.out.println("PKI in " + server.pki().dir);
        for (TestPki.Ca ca : server.pki().cas) {
            System.out.println("CRL  " + server.crlUrl(ca));
        }
        System.out.println("OCSP " + server.ocspUrl());
        System.out.println("TSA  " + server.tsaUrl());
        Thread.currentThread().join();
    }
}
