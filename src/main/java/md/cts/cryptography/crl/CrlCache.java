package md.cts.cryptography.crl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches and caches Certificate Revocation Lists named by cRLDistributionPoints URIs.
 *
 * <p>Only {@code http}, {@code https} and {@code file} are retrieved.
 */
public final class CrlCache {

    private static final Logger logger = LoggerFactory.getLogger(CrlCache.class);

    /** How long a successful fetch keeps a CRL without asking the network again. */
    static final long REUSE_MS = 5 * 60 * 1000L;

    /** Upper bound on a downloaded CRL. */
    static final int MAX_BYTES = 64 * 1024 * 1024;

    private static final int CONNECT_TIMEOUT_MS = 15_000;

    private static final int READ_TIMEOUT_MS = 60_000;

    private static final int MAX_ENTRIES = 8;

    private static final CrlCache INSTANCE = new CrlCache();

    /**
     * sha256 is taken over the DER bytes and lets a re-download of identical bytes keep the parsed
     * CRL; fetched is the wall-clock time of the last download.
     */
    private record Entry(DerCrl crl, byte[] sha256, long fetched) {}

    /**
     * Access order makes this an LRU cache of at most MAX_ENTRIES URIs. Because get() reorders the
     * map, reads must hold the lock too.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<String, CrlCache.Entry>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CrlCache.Entry> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    CrlCache() {
    }

    public static CrlCache get() {
        return INSTANCE;
    }

    /** True when {@code uri} names a transport this class retrieves. */
    public static boolean supports(String uri) {
        String scheme = scheme(uri);
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
    }

    /**
     * Returns the CRL at {@code uri}. An HTTP(S) CRL fetched less than {@link #REUSE_MS} ago is
     * returned from the cache; otherwise it is downloaded again. A download that returns the same
     * DER keeps the already-parsed object.
     *
     * @throws IOException  when the CRL cannot be retrieved
     * @throws CRLException when the response is not a single DER X.509 CRL
     */
    public DerCrl load(String uri) throws IOException, CRLException {
        // Only HTTP(S) entries are reused within REUSE_MS; file URIs are read every time, though
        // an unchanged file keeps its parsed object.
        boolean http = scheme(uri).startsWith("http");
        long now = System.currentTimeMillis();
        Entry cached;
        synchronized (entries) {
            cached = entries.get(uri);
        }
        // The >= 0 check makes a clock that moved backwards force a refetch instead of treating
        // the entry as fresh.
        if (http && cached != null && now - cached.fetched() >= 0L && now - cached.fetched() < REUSE_MS) {
            return cached.crl();
        }

        // Fetch and parse run outside the lock, so concurrent loads of one URI may each download;
        // the last put wins.
        byte[] bytes = der(fetch(uri));
        byte[] hash = sha256(bytes);
        DerCrl crl = cached != null && Arrays.equals(cached.sha256(), hash)
                ? cached.crl() : DerCrl.parse(bytes);

        synchronized (entries) {
            // The timestamp is refreshed even when the bytes were unchanged.
            entries.put(uri, new Entry(crl, hash, now));
        }
        // Logs only when a newly parsed object was stored.
        if (crl != (cached == null ? null : cached.crl())) {
            logger.info("Loaded {} from {}", crl, uri);
        }
        return crl;
    }

    void clear() {
        synchronized (entries) {
            entries.clear();
        }
    }

    private static byte[] fetch(String uri) throws IOException {
        URLConnection connection;
        try {
            connection = URI.create(uri).toURL().openConnection();
        } catch (IllegalArgumentException ex) {
            throw new IOException("Invalid CRL URI " + uri, ex);
        }
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setUseCaches(false);
        try {
            if (connection instanceof HttpURLConnection http) {
                // Follow redirections automatically.
                http.setInstanceFollowRedirects(true);
                int status = http.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + status + " for " + uri);
                }
            }
            // This is -1 when the length is unknown, so it only rejects a declared oversize;
            // readLimited enforces the bound in every case.
            long declared = connection.getContentLengthLong();
            if (declared > MAX_BYTES) {
                throw new IOException("CRL too large (" + declared + " bytes): " + uri);
            }
            try (InputStream in = connection.getInputStream()) {
                return readLimited(in);
            }
        } finally {
            // Runs on every path, including errors, so the connection is released.
            if (connection instanceof HttpURLConnection http) {
                http.disconnect();
            }
        }
    }

    static byte[] readLimited(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(MAX_BYTES, 64 * 1024));
        byte[] buffer = new byte[64 * 1024];
        int read;
        // read returns -1 at end of stream; the size check precedes the write, so the result never
        // exceeds MAX_BYTES.
        while ((read = in.read(buffer)) > 0) {
            if (out.size() + read > MAX_BYTES) {
                throw new IOException("CRL larger than " + MAX_BYTES + " bytes");
            }
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Accepts either DER or a single PEM {@code X509 CRL} block, yielding DER.
     */
    static byte[] der(byte[] bytes) throws CRLException {
        // DER starts with the SEQUENCE tag.
        if (bytes.length > 0 && bytes[0] == Der.SEQUENCE) {
            return bytes;
        }
        // Anything else is read as text. Only the first BEGIN and the first END marker are used,
        // and the MIME decoder skips line breaks between them.
        String text = new String(bytes, StandardCharsets.US_ASCII);
        String begin = "-----BEGIN X509 CRL-----";
        String end = "-----END X509 CRL-----";
        int b = text.indexOf(begin);
        int e = text.indexOf(end);
        // An END marker before BEGIN is not taken as PEM.
        if (b >= 0 && e >= b) {
            try {
                return Base64.getMimeDecoder().decode(text.substring(b + begin.length(), e));
            } catch (IllegalArgumentException ex) {
                throw new CRLException("Malformed PEM CRL", ex);
            }
        }
        throw new CRLException("Not a DER or PEM CRL");
    }

    private static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String scheme(String uri) {
        // Yields "" for null, no colon or a leading colon; lower-cased so "HTTP:" also counts.
        int colon = uri == null ? -1 : uri.indexOf(':');
        return colon <= 0 ? "" : uri.substring(0, colon).toLowerCase(Locale.ROOT);
    }
}
