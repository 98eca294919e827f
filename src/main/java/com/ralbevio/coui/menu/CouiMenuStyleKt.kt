@file:JvmName("CouiMenuStyleKt")

package com.ralbevio.coui.menu

import androidx.compose.runtime.staticCompositionLocalOf

/** 菜单样式的 CompositionLocal。 */
val LocalCouiMenuStyle = staticCompositionLocalOf<CouiMenuStyle> { error("CouiMenuStyle is not provided") }

/** 上下文菜单诊断开关。 */
val LocalCouiMenuDiagnostic = staticCompositionLocalOf<Boolean?> { false }

/**
 * Unboxes dark, so a style with a null dark throws NullPointerException.
 */
val CouiMenuStyle.isDark: Boolean
    get() = dark!!
