package com.ralbevio.coui.topappbar

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import com.ralbevio.coui.effect.CouiFloatingMaterial
import com.ralbevio.coui.effect.CouiFloatingShadow

/** Content color the bar provides to its navigation and action slots; Unspecified outside them. */
val LocalCouiToolbarContentColor = staticCompositionLocalOf { Color.Unspecified }

/** 顶栏按钮样式：深色、圆形形状、按是否胶囊取材质与投影、内容颜色与文字样式。 */
data class CouiToolbarStyle(
    val dark: Boolean,
    val circleShape: Shape,
    val material: (Boolean) -> CouiFloatingMaterial,
    val shadow: (Boolean) -> CouiFloatingShadow,
    val contentColor: Color,
    val textStyle: TextStyle,
    val cursorColor: Color,
    val contourGlowEnabled: Boolean,
)
