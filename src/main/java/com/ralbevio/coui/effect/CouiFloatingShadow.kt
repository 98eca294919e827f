package com.ralbevio.coui.effect

import androidx.compose.ui.graphics.Color

/** 浮层投影参数：阴影颜色、光源位置、布局矩形与圆角形状设置。 */
data class CouiFloatingShadow(
    val elevation: Float,
    val color: Color,
    val lightY: Float,
    val lightZ: Float,
    val lightRadius: Float,
    val causticColor: Color,
    val layout: androidx.compose.ui.geometry.Rect,
    val sdf: Float,
    val power: Float = 0.6f,
    val powerMix: Float = 0.6f,
    val speed: Float = 18f,
    val smoothCorner: Boolean = false,
)
