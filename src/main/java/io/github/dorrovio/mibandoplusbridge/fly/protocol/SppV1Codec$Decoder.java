/*
 * Mutable state for a frame decoder, with no methods of its own.
 */
package io.github.dorrovio.mibandoplusbridge.fly.protocol;

public final class SppV1Codec$Decoder {
  public byte[] pending;
  public int used;
  public int expected;
  public boolean failed;
}
