/*
 * Immutable request that holds only the certificate whose renewal is asked about, with no
 * accessors.
 */
package cargo.model;

public final class RenewalPossibilityReq {
  /**
   * The certificate to renew, DER in standard Base64.
   */
  private final String existing_certificate;

  public RenewalPossibilityReq(String existing_certificate) {
    this.existing_certificate = existing_certificate;
  }
}
