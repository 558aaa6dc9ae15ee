// Stand-in for IAIK's iaik.x509.ocsp.net.HttpOCSPRequest (IAIK JCE can't be had): posts an OCSP request to a
// responder by HTTP (RFC 6960 appendix A) over the JDK's HttpURLConnection.
package iaik.x509.ocsp.net;

import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.UnknownResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpOCSPRequest {

    private final URL url;
    private String responseMessage;
    private byte[] responseBody;

    public HttpOCSPRequest(URL url) {
        this.url = url;
    }

    /** Posts the request and returns the HTTP response code; the body is kept for getOCSPResponse. */
    public int postRequest(OCSPRequest request) throws IOException {
        byte[] body = request.getEncoded();
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        try {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/ocsp-request");
            con.setRequestProperty("Accept", "application/ocsp-response");
            con.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body);
            }
            int code = con.getResponseCode();
            responseMessage = con.getResponseMessage();
            responseBody = null;
            if (code < 400) {
                try (InputStream in = con.getInputStream()) {
                    responseBody = in.readAllBytes();
                }
            }
            return code;
        } finally {
            con.disconnect();
        }
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    /** Parses the body of the last answer. */
    public OCSPResponse getOCSPResponse() throws IOException, UnknownResponseException {
        if (responseBody == null) {
            throw new IOException("No OCSP response received");
        }
        return new OCSPResponse(responseBody);
    }
}
