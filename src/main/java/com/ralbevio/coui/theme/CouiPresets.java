/*
 * Defines two shared CouiColorScheme constants, Light and Dark, each built once at class
 * initialisation from seven long values and one int.
 */
package com.ralbevio.coui.theme;

public abstract class CouiPresets {
    public static final CouiColorScheme Light = new CouiColorScheme(-71915761332912128L, -4294967296L, -4294967296L, -1873497444986126336L, -8502796096475496448L, 2233785415175766016L, -4237577942990848L, 6016);
    public static final CouiColorScheme Dark = new CouiColorScheme(-64584217798901760L, -63580230538756096L, -57646076089335808L, -1801439855243165696L, -8430738506732535808L, 3746994885677285376L, -72057594037927936L, 1792);
}
