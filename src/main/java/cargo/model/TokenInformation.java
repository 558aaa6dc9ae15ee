/*
 * Immutable: all six values are set once by the constructor and have no accessors or setters. The
 * slot id is a primitive long, so it is never null, unlike the string fields.
 */
package cargo.model;

/**
 * Describes the token a renewal request comes from. Field names are the JSON names.
 */
public final class TokenInformation {
  private final String label, manufacturer_id, model, serial_number;
  private final long slot_id;
  private final String module;

  public TokenInformation(String label, String manufacturer_id, String model, String serial_number,
      long slot_id, String module) {
    this.label = label;
    this.manufacturer_id = manufacturer_id;
    this.model = model;
    this.serial_number = serial_number;
    this.slot_id = slot_id;
    this.module = module;
  }
}
