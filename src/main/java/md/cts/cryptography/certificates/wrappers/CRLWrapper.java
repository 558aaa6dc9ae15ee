/*
 * Pairs a parsed DER CRL with the URI it came from; both are stored and returned exactly as passed
 * in.
 */
package md.cts.cryptography.certificates.wrappers;

import md.cts.cryptography.crl.DerCrl;

public final class CRLWrapper {
    private final DerCrl crl;
    private final String uri;

    public CRLWrapper(DerCrl crl, String uri) {
        this.crl = crl;
        this.uri = uri;
    }

    public DerCrl getCrl() {
        return crl;
    }

    public String getUri() {
        return uri;
    }
}
