package com.ralbevio.coui.dialog;

import androidx.compose.animation.core.CubicBezierEasing;
import androidx.compose.runtime.GapComposer;

import com.ralbevio.coui.effect.CouiMaterialBlendMode;
import com.ralbevio.coui.shape.CouiShape;
import com.ralbevio.coui.theme.CouiColorScheme;

import java.lang.invoke.VarHandle;

import kotlin.ResultKt;
import kotlin.math.MathKt$$ExternalSyntheticBUOutline0;

public abstract class CouiDialogDefaults {
    /**
     * Both curves start with control point (0.3, 0). The exit curve's second point is (1, 1), so
     * it speeds up into the end instead of easing out.
     */
    public static final CubicBezierEasing enterEasing = new CubicBezierEasing(0.3f, 0.0f, 0.1f, 1.0f);
    public static final CubicBezierEasing exitEasing = new CubicBezierEasing(0.3f, 0.0f, 1.0f, 1.0f);
    public static final CouiShape shape = new CouiShape(45.0f, 3.0f);
    public static final float maxWidth = 392.0f;
    public static final float maxHeight = 632.0f;
    public static final float landscapeMaxHeight = 306.0f;
    public static final float horizontalMargin = 16.0f;
    public static final float bottomMargin = 32.0f;
    public static final float bottomMarginWithNavigationBar = 60.0f;
    public static final float contentPadding = 24.0f;
    public static final float titleTop = 24.0f;
    public static final float titleBottom = 6.0f;
    public static final float messageBottom = 16.0f;
    public static final float messageTopWithoutTitle = 22.0f;
    public static final float messageBottomWithoutTitle = 4.0f;
    public static final float buttonHeight = 44.0f;
    public static final float multilineButtonHeight = 56.0f;
    public static final float buttonHorizontalPadding = 12.0f;
    public static final float buttonEdgePadding = 16.0f;
    public static final float buttonInsidePadding = 4.0f;
    public static final float buttonTopPadding = 4.0f;
    public static final float buttonBottomPadding = 16.0f;

    /**
     * Returns a new material on each call: dark takes Overlay, light takes ColorDodge, each with
     * its own mix and blend colour.
     */
    public static CouiDialogMaterial material(boolean dark) {
        CouiMaterialBlendMode blendMode;
        if (dark) {
            blendMode = CouiMaterialBlendMode.Overlay;
        } else {
            blendMode = CouiMaterialBlendMode.ColorDodge;
        }
        CouiDialogMaterial material = new CouiDialogMaterial();
        material.mix = dark ? -8325054033186258944L : -2553382040569380864L;
        material.blend = dark ? -5608906604842844160L : 5809537549579845632L;
        material.blendMode = blendMode;
        // The fields are plain and mutable. The fence keeps their writes ordered before the object
        // is returned.
        VarHandle.storeStoreFence();
        return material;
    }

    public static CouiDialogColors themeColors(boolean dark, GapComposer composer, int changed) {
        // Keeps only bits 1 to 3 of changed and sets 0x30. For example, changed 0x3f gives 0x3e.
        CouiColorScheme scheme = ResultKt.colorSchemeFor(dark, composer, changed & 0xe | 0x30);
        long dividerColor = dark ? 2954361351260078080L : 4755801206503243776L;
        long warningColor = dark ? -162311109083136L : -10352812508577792L;
        float dimAmount = dark ? 0.6f : 0.2f;
        // A NaN fails every comparison and infinity fails the first test, so both are rejected
        // along with values outside 0 to 1.
        if (Math.abs(dimAmount) <= Float.MAX_VALUE && 0.0f <= dimAmount && dimAmount <= 1.0f) {
            long surface = scheme.surface;
            long onSurface = scheme.onSurface;
            long onSurfaceVariant = scheme.onSurfaceVariant;
            // onSurface fills two colour slots, so those two always share one value.
            return new CouiDialogColors(surface, onSurface, onSurfaceVariant, onSurface, dividerColor, warningColor, dimAmount);
        }
        // Runs only when the range check fails. The null below is returned only if this call comes
        // back.
        MathKt$$ExternalSyntheticBUOutline0.m("\u7a97\u53e3\u906e\u7f69\u5f3a\u5ea6\u5fc5\u987b\u5728 0 \u5230 1 \u4e4b\u95f4");
        return null;
    }
}
