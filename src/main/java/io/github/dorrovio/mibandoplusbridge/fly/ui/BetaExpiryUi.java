/*
 * Holds a static WeakHashMap, so its keys do not keep their objects alive.
 */
package io.github.dorrovio.mibandoplusbridge.fly.ui;

import java.util.WeakHashMap;

public abstract class BetaExpiryUi {

  private static final WeakHashMap<Object, Object> LOCKS = new WeakHashMap<>();

}
