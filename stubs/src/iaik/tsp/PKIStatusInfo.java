// Stand-in for IAIK's iaik.tsp.PKIStatusInfo (IAIK TSP can't be had): status and failure info of a time-stamp
// response.
package iaik.tsp;

public class PKIStatusInfo {

    private final int status;
    private final PKIFailureInfo failureInfo;

    PKIStatusInfo(int status, PKIFailureInfo failureInfo) {
        this.status = status;
        this.failureInfo = failureInfo;
    }

    /** The failure info, or null when the response carries none (it is optional). */
    public PKIFailureInfo getPKIFailureInfo() {
        return failureInfo;
    }
}
