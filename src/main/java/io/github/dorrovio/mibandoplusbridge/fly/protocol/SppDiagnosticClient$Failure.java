/*
 * Checked exception whose message and code field hold the same code.
 */
package io.github.dorrovio.mibandoplusbridge.fly.protocol;

public final class SppDiagnosticClient$Failure extends Exception {
  public final String code;

  public SppDiagnosticClient$Failure(String code) {
    super(code);
    this.code = code;
  }
}
