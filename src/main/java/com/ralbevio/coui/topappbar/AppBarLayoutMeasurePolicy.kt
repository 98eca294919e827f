/*
 * Measures a three-slot top app bar of navigation, trailing content and title, in that order, and
 * shrinks the bar by the collapse offset read from an optional state. For the large variant it
 * also blends the title's scale and start inset between the expanded and collapsed layouts. The
 * navigation and trailing slots are measured first because their widths set the title's horizontal
 * insets. Every derived value is passed to AppBarLayoutPlacement, which places the slots.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.math.roundToInt

internal class AppBarLayoutMeasurePolicy(
    val density: Density,
    val collapsedHeight: Dp,
    val expandedHeight: Dp,
    val large: Boolean,
    val collapsedSize: TextUnit,
    val titleStyle: TextStyle,
    val compactTitleStyle: TextStyle,
    val state: CouiCollapsingAppBarState?,
    val useCollapsedStyle: Boolean,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // Throws when the width is unbounded, because every horizontal offset below is derived
        // from the parent width.
        val parentWidth = constraints.maxWidth.takeIf { constraints.hasBoundedWidth }
            ?: error("\u9876\u680f\u9700\u8981\u6709\u754c\u5bbd\u5ea6")
        val expandedHeightPx = expandedHeight.roundToPx()
        val collapsedHeightPx = collapsedHeight.roundToPx()
        val collapsedRangePx = (expandedHeightPx - collapsedHeightPx).coerceAtLeast(0)
        val collapsingOffsetPx = state?.offsetPx ?: 0f
        // With expanded 112px, collapsed 56px and an offset of 80px, the offset clamps to 56px, so
        // the bar height becomes 56px.
        val offsetPx = collapsingOffsetPx.coerceIn(0f, collapsedRangePx.toFloat())
        val barHeight = constraints.constrainHeight((expandedHeightPx - offsetPx).roundToInt())
        val barHeightForTrailingPlaceable =
            if (large) min(collapsedHeightPx, barHeight) else barHeight
        // The padding is capped at half the width so the remaining width stays non-negative. For
        // example, a width of 20px with 16px of padding gives 10px.
        val horizontalPadding = CouiTopAppBarDefaults.horizontalPadding.roundToPx().takeIf {
            it < parentWidth / 2
        } ?: (parentWidth / 2)
        val titleGap = CouiTopAppBarDefaults.titleGap.roundToPx()
        val remainingWidthAfterPadding = (parentWidth - horizontalPadding.times(2)).coerceAtLeast(0)
        val navigationPlaceable = measurables[0].measure(
            constraints.copy(maxWidth = remainingWidthAfterPadding, minWidth = 0, minHeight = 0, maxHeight = barHeightForTrailingPlaceable)
        )
        // The trailing slot receives only the width that the navigation slot left over.
        val trailingPlaceable = measurables[1].measure(
            constraints.copy(maxWidth = remainingWidthAfterPadding - navigationPlaceable.width, minWidth = 0, minHeight = 0, maxHeight = barHeightForTrailingPlaceable)
        )
        val navigationVisible = navigationPlaceable.width > 0
        val titleCollapsingFraction = if (large) {
            // This fraction divides by state.rangePx rather than collapsedRangePx. A null state
            // yields 0, which means fully expanded.
            val collapsingFractionLinear = state?.let { state ->
                (state.offsetPx / state.rangePx).coerceIn(0f, 1f)
            } ?: 0f
            CouiCollapsingAppBarDefaults.titleEasing.transform(collapsingFractionLinear)
        } else 0f
        val titleScale = if (large) {
            // An explicit collapsed size wins. Otherwise the compact style is used when navigation
            // is shown, and the title-only default when it is not.
            val effectiveCollapsedSize = if (collapsedSize != TextUnit.Unspecified) collapsedSize
            else if (navigationVisible) compactTitleStyle.fontSize
            else CouiTopAppBarDefaults.titleOnlyCollapsedSize
            with(density) { effectiveCollapsedSize.toPx() / titleStyle.fontSize.toPx() }.let {
                // With a size ratio of 0.5 and a fraction of 0.4, the scale is 1 + (-0.5 × 0.4) =
                // 0.8. With useCollapsedStyle set, the scale stays at the ratio.
                if (useCollapsedStyle) it else (1f + (it - 1f) * titleCollapsingFraction)
            }
        } else {
            1f
        }
        val collapsedTitleStartOffset = horizontalPadding + navigationPlaceable.width +
                if (navigationVisible) titleGap else 0
        val collapsedTitleEndOffset = horizontalPadding + trailingPlaceable.width +
                if (trailingPlaceable.width > 0) titleGap else 0
        val expandedTitleStartOffset = CouiTopAppBarDefaults.expandedTitleStart.toPx()
        val shouldCalculateBlendFraction = large && navigationVisible
        // Extra overshoot added to the collapse fraction while the title moves next to the navigation icon
        val blendFraction = if (shouldCalculateBlendFraction) {
            // The overshoot is zero at both ends and peaks at a fraction of 0.5 with 0.25, giving
            // a blend of 0.8 × 0.0625 = 0.05.
            val overshoot = (1f - titleCollapsingFraction) * titleCollapsingFraction
            overshoot * (0.8f * overshoot)
        } else {
            0f
        }
        val titleStartOffset = if (large) {
            val collapsedStart = if (navigationVisible) collapsedTitleStartOffset.toFloat() else
                16.dp.toPx()
            val calculatedStart = expandedTitleStartOffset + collapsedStart.minus(
                expandedTitleStartOffset
            ).times(titleCollapsingFraction + blendFraction)
            calculatedStart
        } else {
            collapsedTitleStartOffset.toFloat()
        }
        val titleEndOffset = if (large) {
            if (trailingPlaceable.width > 0) collapsedTitleEndOffset.toFloat()
            else 16.dp.toPx()
        } else {
            collapsedTitleEndOffset.toFloat()
        }
        val titleWidthPx = (parentWidth - titleStartOffset - titleEndOffset).coerceAtLeast(0f)
        // The title is measured in unscaled units, so its width limit is divided by the scale. A
        // 200px slot at scale 0.8 allows 250px, which shrinks back to 200px when drawn.
        val titlePlaceable = measurables[2].measure(
            constraints.copy(
                maxWidth = (titleWidthPx / titleScale).roundToInt(),
                minWidth = 0,
                minHeight = 0,
                maxHeight = (barHeight / titleScale).toInt()
            )
        )
        // Pivoting at the top start corner keeps the scaled title anchored to its start edge in
        // both directions.
        val titleLargeScalePivot = TransformOrigin(
            when (layoutDirection) {
                LayoutDirection.Ltr -> 0f
                LayoutDirection.Rtl -> 1f
            },
            0f
        )
        // The bar reports no alignment lines.
        return layout(
            parentWidth,
            barHeight,
            emptyMap(),
            placementBlock = AppBarLayoutPlacement(
                barHeightForTrailingPlaceable,
                navigationPlaceable,
                horizontalPadding,
                trailingPlaceable,
                parentWidth,
                large,
                expandedHeightPx,
                collapsedHeightPx,
                titlePlaceable,
                titleScale,
                shouldCalculateBlendFraction,
                titleCollapsingFraction,
                blendFraction,
                collapsedRangePx,
                offsetPx,
                barHeight,
                titleStartOffset,
                titleLargeScalePivot,
            )
        )
    }
}
