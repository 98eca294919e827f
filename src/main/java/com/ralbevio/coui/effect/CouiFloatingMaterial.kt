package com.ralbevio.coui.effect

import android.graphics.BlendMode
import androidx.compose.ui.graphics.Color

/** 浮层材质参数：两层颜色与混合模式、模糊半径、描边与边缘/内辉光设置。 */
data class CouiFloatingMaterial(
    val firstColor: Color,
    val firstBlendMode: BlendMode,
    val secondColor: Color,
    val edgeAlpha: Float,
    val innerGlowAlpha: Float,
    val secondBlendMode: BlendMode = BlendMode.LUMINOSITY,
    val blurRadius: Float = 25f,
    val strokeType: Int = 1,
    val index: Int = 2,
    val extension: Int = 0,
    /** 默认纯白。 */
    val lightColor: Color = Color.White,
    val themeTint: Color = Color.Transparent,
    val edgeWidthDp: Float = 2.5f,
    val innerGlowScale: Float = 1f,
)
