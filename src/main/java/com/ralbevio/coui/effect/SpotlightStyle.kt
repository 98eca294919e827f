package com.ralbevio.coui.effect

import android.graphics.BlendMode
import androidx.compose.ui.graphics.Color

/**
 * 聚光灯的视觉样式参数。
 * <p>这是一个包含用于配置聚光灯外观的所有视觉参数的数据类。
 *
 * @param intensity 控制主光源的整体强度，影响中心的亮度。
 * @param ambient 控制环境光，决定了即使在阴影区域也存在的基础亮度。
 * @param diffuse 控制漫反射光，即光线在表面上的散射程度。
 * @param lightHeight 控制聚光灯距离表面的高度。
 * @param noise 控制应用于光照的噪点强度。
 * @param dither 控制在最终颜色输出中应用的抖动效果。
 * @param blendMode 控制用于与下层元素混合的最终混合模式。
 * @param startRadius 辐射渐变的起始半径。
 * @param endRadius 辐射渐变的结束半径。
 * @param color 聚光灯的颜色。
 */
data class SpotlightStyle(
    val intensity: Float,
    val ambient: Float,
    val diffuse: Float,
    val lightHeight: Float,
    val noise: Float,
    val dither: Float,
    val blendMode: BlendMode,
    val startRadius: Float,
    val endRadius: Float,
    val color: Color,
)
