// Stand-in for IAIK's iaik.tsp.transport.http.TspHttpClient (IAIK TSP can't be had): sends an RFC 3161 request to a
// TSA by HTTP POST (RFC 3161 section 3.4) over the JDK's HttpURLConnection.
package iaik.tsp.transport.http;

import iaik.asn1.CodingException;
import iaik.tsp.TimeStampReq;
import iaik.tsp.TimeStampResp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TspHttpClient {

    private final URL url;

    public TspHttpClient(URL url) {
        this.url = url;
    }

    /**
     * Posts the request. A non-200 HTTP answer gives an error response; a 200 answer whose body is
     * not a time-stamp response fails as CodingException.
     */
    public TspHttpResponse sendRequest(TimeStampReq request) throws IOException, CodingException {
        byte[] body = request.getEncoded();
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        try {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/timestamp-query");
            con.setRequestProperty("Accept", "application/timestamp-reply");
            con.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body);
            }
            int code = con.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return new TspHttpResponse(null, "HTTP " + code + " " + con.getResponseMessage());
            }
            try (InputStream in = con.getInputStream()) {
                return new TspHttpResponse(new TimeStampResp(in.readAllBytes()), null);
            }
        } finally {
            con.disconnect();
        }
    }
}
