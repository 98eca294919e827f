/*
 * Two shared Bézier easings: trimFirst slows toward its end through control point (0.833, 1), and
 * trimSecond starts slowly through control point (0.167, 0).
 */
package com.ralbevio.coui.dialog;

import androidx.compose.animation.core.CubicBezierEasing;

public abstract class LoadingDialogDefaults {
    public static final CubicBezierEasing trimFirst = new CubicBezierEasing(0.167f, 0.167f, 0.833f, 1.0f);
    public static final CubicBezierEasing trimSecond = new CubicBezierEasing(0.167f, 0.0f, 0.833f, 0.833f);
}
