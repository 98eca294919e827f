/*
 * A mutable state holder for a gradient effect, with no behaviour of its own. Both lists start
 * empty and both sizes start at zero; density is lateinit, so reading it before it is assigned
 * throws.
 */
package com.ralbevio.coui.effect

import android.graphics.RuntimeShader
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection

/**
 * 渐变渲染器，管理多个 Shader 层。
 */
class CouiGradientRenderer {
    // 对应的 Shader 层列表
    var shaders: List<RuntimeShader> = emptyList()
    // 上一次计算时的组件高度
    var lastHeight = 0f
    // 上一次的组件尺寸
    var lastSize = IntSize.Zero
    var fadeHeightPx = 0f
    var height = 0f
    /**
     * This is a read-only List, so it changes only when a new list is assigned.
     */
    var passes: List<GraphicsLayer> = emptyList()
    var gradientSpeed: Float? = null

    // ==================== 绘制缓存相关变量 ====================
    // 缓存的记录尺寸
    var recordedSize = IntSize.Zero
    // 缓存的布局方向
    var recordedLayoutDirection: LayoutDirection? = null
    // 缓存时的密度
    lateinit var density: Density
    var padding = 0f
}
