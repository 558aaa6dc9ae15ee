/*
 * Immutable answer of two flags, set once by the constructor and read as public fields.
 */
package cargo.model;

public final class RenewalPossibilityResp {
  /**
   * A field missing from the JSON reads as false.
   */
  public final boolean success, confirm;

  public RenewalPossibilityResp(boolean success, boolean confirm) {
    this.success = success;
    this.confirm = confirm;
  }
}
