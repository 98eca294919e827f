/*
 * Places the navigation icon and trailing icons centred in the icon row at either edge, then
 * places the title at a y that moves from its expanded spot toward the collapsed row, scaled and
 * clipped in its own layer. The factory copies measured values into one mutable
 * AppBarLayoutPlacement and returns a block that invokes it, so every field must be set before
 * placement runs.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

class AppBarLayoutPlacement() : (Any?) -> Any? {
    /**
     * 标题位置插值进度
     */
    var progress: Float = 0.0f

    /**
     * progress 起始值（顶部对齐时使用）
     */
    var progressStart: Float = 0.0f

    /**
     * 标题缩放比例
     */
    var titleScale: Float = 1f

    /**
     * 折叠时标题区域高度
     */
    var collapsedHeight: Int = 0

    /**
     * 标题缩放变换原点
     */
    var transformOrigin: TransformOrigin = TransformOrigin.Center

    /**
     * 布局宽度，用于放置末尾图标
     */
    var containerWidth: Int = 0

    /**
     * 展开时标题容器高度
     */
    var containerHeight: Int = 0

    /**
     * 导航与操作图标所在行的高度
     */
    var rowHeight: Int = 0

    /**
     * 展开标题起始 y 偏移
     */
    var titleStartOffset: Int = 0

    /**
     * 图标水平边距
     */
    var startX: Int = 0

    /**
     * 标题 x 坐标
     */
    var titleX: Float = 0.0f

    /**
     * 非顶部对齐时标题的额外 y 偏移
     */
    var collapsedTitleTop: Int = 0

    /**
     * 非顶部对齐时从标题 y 中减去的补偿量
     */
    var collapsedTitleShift: Float = 0.0f

    var startPlaceable: Placeable? = null
    var titlePlaceable: Placeable? = null
    var endPlaceable: Placeable? = null
    var expanded: Boolean = false
    var isTopAligned: Boolean = false

    /**
     * Throws ClassCastException unless given a PlacementScope, and NullPointerException if any of
     * the three placeables is still null.
     */
    override fun invoke(p1: Any?): Any? = (p1 as Placeable.PlacementScope).run {
        startPlaceable!!.placeRelative(this@AppBarLayoutPlacement.startX, (rowHeight - startPlaceable!!.height) / 2, 1.0f)
        // The trailing placeable's right edge sits startX in from the container edge; e.g. width
        // 400, startX 16 and icons 80 wide place it at x 304.
        endPlaceable!!.placeRelative(this@AppBarLayoutPlacement.containerWidth - this@AppBarLayoutPlacement.startX - endPlaceable!!.width, (rowHeight - endPlaceable!!.height) / 2, 1.0f)
        val titleY: Float = if (expanded) {
            val start = titleStartOffset - (CouiTopAppBarDefaults.expandedHeight - 54.dp + 0.dp).toPx()
            // end centres the scaled title in containerHeight; e.g. 168 high with a 40px title at
            // scale 0.8 gives (168 − 32) / 2 = 68.
            val end = (containerHeight - (titlePlaceable!!.height) * titleScale) / 2.0f
            if (isTopAligned) {
                start + (end - start) * (progress - progressStart)
            } else {
                // Progress 0 gives start − collapsedTitleShift and progress 1 gives end +
                // collapsedTitleTop − collapsedTitleShift; a progress above 1 from the blend term
                // carries the title past that point.
                start + (end + collapsedTitleTop - start) * progress - collapsedTitleShift
            }
        } else {
            (collapsedHeight - titlePlaceable!!.height) / 2.0f
        }
        val x = titleX.roundToInt()
        val y = if (isTopAligned) {
            titleY.coerceAtLeast(0f)
        } else {
            val titleHeight = titlePlaceable!!.height * (titleScale)
            // The upper bound is floored at 0 so coerceIn never gets a max below its min when the
            // scaled title is taller than collapsedHeight; e.g. 100 high with a 32px title clamps
            // y to 0..68.
            titleY.coerceIn(0f, (collapsedHeight - titleHeight).coerceAtLeast(0f))
        }.roundToInt()
        // Scaling in a layer leaves the measured size unchanged, and clip keeps the drawn title
        // inside the layer bounds.
        titlePlaceable!!.placeRelativeWithLayer(x, y) {
            scaleX = titleScale
            scaleY = titleScale
            transformOrigin = this@AppBarLayoutPlacement.transformOrigin
            clip = true
        }
        Unit
    }
}

/**
 * The placement block of [AppBarLayoutMeasurePolicy]. The expanded title starts 54dp below the top of
 * the expanded bar and rides its bottom edge up as the bar shrinks, easing into the middle of the
 * collapsed row by the collapse fraction plus the blend overshoot.
 */
internal fun AppBarLayoutPlacement(
    rowHeight: Int,
    navigationPlaceable: Placeable,
    horizontalPadding: Int,
    trailingPlaceable: Placeable,
    width: Int,
    large: Boolean,
    expandedHeightPx: Int,
    collapsedHeightPx: Int,
    titlePlaceable: Placeable,
    titleScale: Float,
    blend: Boolean,
    collapsingFraction: Float,
    blendFraction: Float,
    rangePx: Int,
    offsetPx: Float,
    barHeight: Int,
    titleStart: Float,
    pivot: TransformOrigin,
): Placeable.PlacementScope.() -> Unit {
    val placement = AppBarLayoutPlacement()
    placement.rowHeight = rowHeight
    placement.startPlaceable = navigationPlaceable
    placement.startX = horizontalPadding
    placement.endPlaceable = trailingPlaceable
    placement.containerWidth = width
    placement.expanded = large
    // Clamping the offset to 0..rangePx bounds the start; e.g. expandedHeightPx 300, offsetPx 500
    // and rangePx 200 give 100.
    placement.titleStartOffset = expandedHeightPx - offsetPx.coerceIn(0f, rangePx.toFloat()).roundToInt()
    placement.containerHeight = collapsedHeightPx
    placement.collapsedHeight = barHeight
    placement.titlePlaceable = titlePlaceable
    placement.titleScale = titleScale
    // progress can exceed 1 when blend adds blendFraction, e.g. 1 + 0.2 = 1.2.
    placement.progress = collapsingFraction + if (blend) blendFraction else 0f
    placement.titleX = titleStart
    placement.transformOrigin = pivot
    return { placement(this) }
}
