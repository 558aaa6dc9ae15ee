/*
 * Turns an exception chain into one translation key by walking at most 16 causes, starting from
 * the outermost. The first cause that matches a known category sets the key, but the walk
 * continues to check every message for timestamp words, which turn a network key into the TSA key.
 * An OperationFailedException that carries a specific key and is met before any category match
 * returns that key at once. With no match, an IOException anywhere in the chain gives the TSA or
 * the generic I/O key, and otherwise the unknown key.
 */
package md.cts.pkcs11.cards.exceptions;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.NoSuchFileException;
import java.util.Locale;

/**
 * Maps technical causes (network, files, PDF, timestamping) to
 * translation keys.
 */
public final class ErrorKeys {

    public static final String UNKNOWN = "exception.general.unknown_problem";
    public static final String TSA_UNAVAILABLE = "exception.signatures.tsa_unavailable";
    public static final String NETWORK = "exception.general.network";
    public static final String FILE_LOCKED = "exception.general.file_locked";
    public static final String FILE_NOT_FOUND = "exception.general.file_not_found";
    public static final String IO = "exception.general.io_exception";
    public static final String OUT_OF_MEMORY = "exception.general.out_of_memory";
    public static final String INVALID_PDF = "exception.general.invalid_pdf";
    public static final String PDF_PASSWORD = "exception.general.pdf_password";

    private ErrorKeys() {
    }

    public static String forCause(Throwable cause) {
        boolean tsa = false;
        String found = null;

        int depth = 0;
        // The depth cap bounds the walk for very long or cyclic cause chains.
        for (Throwable t = cause; t != null && depth < 16; t = t.getCause(), depth++) {
            String message = t.getMessage() == null ? "" : t.getMessage();
            String lower = message.toLowerCase(Locale.ROOT);
            String type = t.getClass().getName();

            // Checked at every level, even after a category is found, because it comes before the
            // continue. Locale.ROOT keeps the lower-casing independent of the default locale.
            if (lower.contains("tsa") || lower.contains("timestamp") || lower.contains("time stamp")
                    || lower.contains("tsp.pki.gov.md")) {
                tsa = true;
            }
            if (found != null) {
                continue;
            }

            // OperationFailedException(Throwable) sets its message through forCause, so a nested
            // one passes its existing key up instead of being classified again.
            if (t instanceof OperationFailedException && !UNKNOWN.equals(t.getMessage()) && t.getMessage() != null) {
                // A specific message is already set.
                return t.getMessage();
            }

            // Within one level the order sets priority: a FileNotFoundException saying "being used
            // by another process" becomes FILE_LOCKED, because isLocked is tested before the
            // not-found check.
            if (t instanceof OutOfMemoryError) {
                found = OUT_OF_MEMORY;
            } else if (t instanceof UnknownHostException || t instanceof ConnectException
                    || t instanceof SocketTimeoutException || t instanceof NoRouteToHostException
                    || type.equals("java.net.http.HttpTimeoutException")) {
                found = NETWORK;
            } else if (type.endsWith(".BadPasswordException")) {
                found = PDF_PASSWORD;
            } else if (isLocked(t, lower)) {
                found = FILE_LOCKED;
            } else if (t instanceof NoSuchFileException || t instanceof FileNotFoundException) {
                found = FILE_NOT_FOUND;
            } else if (type.startsWith("com.itextpdf.") && isDamagedPdf(lower)) {
                found = INVALID_PDF;
            }
        }

        // Example: a SocketTimeoutException under a wrapper whose message mentions "timestamp"
        // gives TSA_UNAVAILABLE instead of NETWORK.
        if (NETWORK.equals(found) && tsa) {
            return TSA_UNAVAILABLE; // network failures while timestamping are reported as TSA problems
        }
        if (found != null) {
            return found;
        }
        // Example: an IOException wrapped by an exception whose message says "TSA request failed"
        // gives TSA_UNAVAILABLE; without the TSA wording the same chain gives IO.
        if (tsa && hasIoCause(cause)) {
            return TSA_UNAVAILABLE;
        }
        return hasIoCause(cause) ? IO : UNKNOWN;
    }

    private static boolean isLocked(Throwable t, String lower) {
        if (t instanceof AccessDeniedException) {
            return true;
        }
        // AccessDeniedException always counts as locked; other file exceptions count only when
        // their message contains one of these phrases.
        return (t instanceof FileSystemException || t instanceof FileNotFoundException)
                && (lower.contains("access is denied") || lower.contains("being used by another process")
                || lower.contains("used by another process"));
    }

    private static boolean isDamagedPdf(String lower) {
        return lower.contains("pdf header") || lower.contains("trailer not found")
                || lower.contains("xref") || lower.contains("invalid pdf")
                || lower.contains("unexpected end of file") || lower.contains("eof marker");
    }

    private static boolean hasIoCause(Throwable cause) {
        int depth = 0;
        for (Throwable t = cause; t != null && depth < 16; t = t.getCause(), depth++) {
            if (t instanceof IOException) {
                return true;
            }
        }
        return false;
    }
}
