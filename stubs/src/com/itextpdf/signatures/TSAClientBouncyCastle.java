// Stand-in for iText's com.itextpdf.signatures.TSAClientBouncyCastle (iText can't be had): RFC 3161 requests over HTTP, built and checked with BouncyCastle.
package com.itextpdf.signatures;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

public class TSAClientBouncyCastle implements ITSAClient {
    private final String url;
    private final String auth;
    private final String digestAlgorithm;
    private int tokenSizeEstimate;

    /** Empty or null user means no HTTP basic authentication. */
    public TSAClientBouncyCastle(String url, String username, String password, int tokenSizeEstimate,
            String digestAlgorithm) {
        this.url = url;
        this.auth = username == null || username.isEmpty() ? null : Base64.getEncoder().encodeToString(
                (username + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.tokenSizeEstimate = tokenSizeEstimate;
        this.digestAlgorithm = digestAlgorithm;
    }

    @Override
    public int getTokenSizeEstimate() {
        return tokenSizeEstimate;
    }

    @Override
    public MessageDigest getMessageDigest() throws GeneralSecurityException {
        return new BouncyCastleDigest().getMessageDigest(digestAlgorithm);
    }

    /** Asks the TSA for a token (with its certificate) and checks the reply matches the request. */
    @Override
    public byte[] getTimeStampToken(byte[] imprint) throws Exception {
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        generator.setCertReq(true);
        TimeStampRequest request = generator.generate(
                new DefaultDigestAlgorithmIdentifierFinder().find(digestAlgorithm).getAlgorithm(),
                imprint, BigInteger.valueOf(new SecureRandom().nextLong()));
        byte[] reply;
        try {
            reply = fetch(url, "application/timestamp-query", request.getEncoded(), auth);
        } catch (IOException ex) {
            throw new IOException("Failed to get TSA response from '" + url + "': " + ex.getMessage(), ex);
        }
        TimeStampResponse response = new TimeStampResponse(reply);
        response.validate(request);
        TimeStampToken token = response.getTimeStampToken();
        if (token == null) {
            throw new IOException("Invalid TSA '" + url + "' response, status " + response.getStatus()
                    + ": " + response.getStatusString());
        }
        byte[] encoded = token.getEncoded();
        // The estimate here only grows. iText instead sets it to the last token's length plus 32,
        // so after a smaller token it can also shrink.
        tokenSizeEstimate = Math.max(tokenSizeEstimate, encoded.length + 32);
        return encoded;
    }

    /** GET (body null) or POST of body to url (http or file), answering the response body. */
    static byte[] fetch(String url, String contentType, byte[] body, String basicAuth) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (basicAuth != null) {
            connection.setRequestProperty("Authorization", "Basic " + basicAuth);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        if (connection instanceof HttpURLConnection http && http.getResponseCode() / 100 != 2) {
            throw new IOException("HTTP " + http.getResponseCode() + " from " + url);
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
