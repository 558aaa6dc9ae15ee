/*
 * Carries the values for a request to issue a new certificate: nonce, key id, existing
 * certificate, public key, two signatures and token information.
 */
package cargo.model;

public final class IssueNewCertificateReq {
  public final String client_nonce, key_id;
  /**
   * Both algorithm fields are set here to the same value, so the constructor cannot change them;
   * the other private fields are readable only through toString.
   */
  private final String existing_certificate, public_key,
      algorithm_new = "RSA_SHA256",
      algorithm_existing = "RSA_SHA256",
      signature_new, signature_existing;
  private final TokenInformation token_info;

  public IssueNewCertificateReq(String client_nonce, String key_id, String existing_certificate,
      String public_key, String signature_new, String signature_existing, TokenInformation token_info) {
    this.client_nonce = client_nonce;
    this.key_id = key_id;
    this.existing_certificate = existing_certificate;
    this.public_key = public_key;
    this.signature_new = signature_new;
    this.signature_existing = signature_existing;
    this.token_info = token_info;
  }

  @Override
  public String toString() {
    // Lists every field except token_info, signatures and certificate included, so this text holds
    // the whole request.
    return "key_id: " + key_id + "\nclient_nonce: " + client_nonce
        + "\nexisting_certificate: " + existing_certificate + "\npublic_key: " + public_key
        + "\nalgorithm_new: " + algorithm_new + "\nsignature_new: " + signature_new
        + "\nalgorithm_existing: " + algorithm_existing + "\nsignature_existing: " + signature_existing
        + "\n";
  }
}
