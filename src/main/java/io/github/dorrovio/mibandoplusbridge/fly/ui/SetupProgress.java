/*
 * Turns four setup flags into a step number: 1 without root, 2 without binding, 4 until registered
 * and native-owned, otherwise 5.
 */
package io.github.dorrovio.mibandoplusbridge.fly.ui;

public final class SetupProgress {

  public boolean hasRoot;

  public boolean hasBinding;

  public boolean registered;

  public boolean nativeOwned;

  public final int current() {
    if (!hasRoot) return 1;
    if (!hasBinding) return 2;
    if (!registered || !nativeOwned) return 4;
    return 5;
  }

}
