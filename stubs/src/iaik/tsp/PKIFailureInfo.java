// Stand-in for IAIK's iaik.tsp.PKIFailureInfo (IAIK TSP can't be had): the failure bits of a time-stamp response.
package iaik.tsp;

public class PKIFailureInfo {

    private final int failureInfo;

    PKIFailureInfo(int failureInfo) {
        this.failureInfo = failureInfo;
    }

    /** The failure bits as defined by RFC 3161 (e.g. 0x80 badAlg). */
    public int getFailureInfo() {
        return failureInfo;
    }
}
