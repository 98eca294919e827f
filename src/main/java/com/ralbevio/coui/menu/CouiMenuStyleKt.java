package com.ralbevio.coui.menu;

import androidx.compose.runtime.StaticProvidableCompositionLocal;

public abstract class CouiMenuStyleKt {
    /** 菜单样式的 CompositionLocal。 */
    public static final StaticProvidableCompositionLocal LocalCouiMenuStyle =
            new StaticProvidableCompositionLocal(() -> null);

    /** 上下文菜单诊断开关。 */
    public static final StaticProvidableCompositionLocal LocalCouiMenuDiagnostic =
            new StaticProvidableCompositionLocal(() -> false);

    /**
     * Unboxes dark, so a style with a null dark throws NullPointerException.
     */
    public static boolean isDark(CouiMenuStyle style) {
        return style.dark;
    }
}
