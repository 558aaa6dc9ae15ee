// Stand-in for IAIK's iaik.tsp.transport.http.TspHttpResponse (IAIK TSP can't be had): the answer of a TSA over
// HTTP, either an error or a parsed time-stamp response.
package iaik.tsp.transport.http;

import iaik.tsp.TimeStampResp;

public class TspHttpResponse {

    private final TimeStampResp timeStampResp;
    private final String errorMsg;

    TspHttpResponse(TimeStampResp timeStampResp, String errorMsg) {
        this.timeStampResp = timeStampResp;
        this.errorMsg = errorMsg;
    }

    public boolean isErrorResponse() {
        return errorMsg != null;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /** The parsed response; null for an error response. */
    public TimeStampResp getTimeStampResp() {
        return timeStampResp;
    }
}
