/*
 * Holds the raw signature bytes returned by DartModule.sign.
 */
package cargo;

public record DartSignature(byte[] signature){}
