/*
 * Immutable result of a certificate issue call. Its four strings are set once by the constructor
 * and read directly through public final fields.
 */
package cargo.model;

public final class IssueNewCertificateResp {
  /**
   * key_id and client_nonce echo the request. Both certificates are DER in standard Base64: the
   * new one and the certificate of the CA that issued it.
   */
  public final String key_id, client_nonce, new_certificate, issuer_certificate;

  public IssueNewCertificateResp(String key_id, String client_nonce, String new_certificate,
      String issuer_certificate) {
    this.key_id = key_id;
    this.client_nonce = client_nonce;
    this.new_certificate = new_certificate;
    this.issuer_certificate = issuer_certificate;
  }
}
