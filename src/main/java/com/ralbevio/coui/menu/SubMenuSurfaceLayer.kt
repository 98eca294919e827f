/*
 * Positions, scales and fades the submenu surface on each graphics-layer pass. It combines
 * motion.frame with two touch motions, the reveal progress and the layout. While expanded with
 * touch-through disabled and the submenu no longer open, it measures the parent row in root
 * coordinates and stores the result in state.collapseStartY. Later frames read that value to place
 * the collapse. Alpha comes from surfaceAlpha, which must return a Number.
 */
package com.ralbevio.coui.menu

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import com.ralbevio.coui.motion.CouiTouchMotion

class SubMenuSurfaceLayer : Function1<Any?, Any?> {
    lateinit var state: SubMenuState
    var expanded: Boolean = false
    lateinit var motion: CouiMenuMotion
    lateinit var touchMotion: CouiTouchMotion
    lateinit var childTouchMotion: CouiTouchMotion
    var disableTouchThroughAfterEntry: Boolean = false
    lateinit var panel: CouiMenuPanel
    lateinit var surfaceAlpha: () -> Any?

    override fun invoke(p1: Any?): Any? {
        val scope = p1 as GraphicsLayerScope
        val layout = state.layout
        val reveal = state.progress.value
        val frame = motion.frame
        val motionTranslation = frame.translation
        val motionScale = frame.scale
        // touchMotion scale multiplies the frame scale, and childTouchMotion adds its offset from 1.
        // E.g. 1.02 * 0.98 + 0.97 - 1 = 0.9696.
        val touchScaleX = touchMotion.scaleX.value * motionScale
        val touchScaleY = touchMotion.scaleY.value * motionScale
        val motionScaleX = childTouchMotion.scaleX.value + touchScaleX - 1.0f
        val motionScaleY = childTouchMotion.scaleY.value + touchScaleY - 1.0f
        // While expanded, progress counts as fully revealed. Otherwise, with motion scale 1 and
        // reveal 0.4, the final scale is 1 + 0.4 − 1 = 0.4.
        val scaleProgress = if (expanded) 1.0f else reveal
        scope.transformOrigin = layout?.let { TransformOrigin(Float.fromBits((it.childOrigin shr 32).toInt()), Float.fromBits(it.childOrigin.toInt())) } ?: TransformOrigin.Center
        scope.scaleX = motionScaleX + scaleProgress - 1.0f
        scope.scaleY = motionScaleY + scaleProgress - 1.0f
        // pivotDelta packs X in its high 32 bits and Y in its low 32 bits as float bits. Without a
        // layout both are 0, so no pivot compensation is applied.
        val pivotDelta = layout?.pivotDelta ?: 0L
        val pivotX = Float.fromBits((pivotDelta shr 32).toInt())
        val pivotY = Float.fromBits((pivotDelta and 0xFFFFFFFFL).toInt())
        val touchTranslationX =
            touchMotion.translationX.value + motionTranslation.x
        val phaseExtraX = childTouchMotion.translationX.value + touchTranslationX
        // Compensates for touch scaling about the pivot. For example, touchScaleX 1.05 with pivotX
        // 100 adds 5 px to the summed translations.
        scope.translationX = (touchScaleX - 1.0f) * pivotX + phaseExtraX
        val touchTranslationY =
            touchMotion.translationY.value + motionTranslation.y
        val phaseExtraY = childTouchMotion.translationY.value + touchTranslationY
        val currentTranslationY = (touchScaleY - 1.0f) * pivotY + phaseExtraY

        // While collapsing, pin the start of the collapse to the parent row.
        if (expanded && disableTouchThroughAfterEntry && !state.open && layout != null) {
            val rootCoordinates = state.rootCoordinates
            val itemInRoot = panel.contentCoordinates
            val childInRoot = panel.surfaceCoordinates
            val parentIndex = state.parentIndex
            // All three coordinate holders must be attached and parentIndex must be known.
            // Otherwise collapseStartY keeps whatever it held before.
            if (rootCoordinates != null && rootCoordinates.isAttached &&
                itemInRoot != null && itemInRoot.isAttached &&
                childInRoot != null && childInRoot.isAttached &&
                parentIndex != null
            ) {
                val parentRowTop = panel.itemTops.getOrNull(parentIndex)
                // A parentIndex outside itemTops counts as 0, which places the row directly under
                // the header.
                val parentRowTopInPanel = (panel.headerHeight + (parentRowTop ?: 0)).toFloat()
                val parentRowOffset = Offset(0.0f, parentRowTopInPanel)
                // Takes the lower on-screen (larger y) of the parent row top and the child surface
                // top. It then subtracts the child's laid-out y, read from the low 32 bits of
                // childPosition as an integer, and the current translation.
                val anchor = maxOf(
                    rootCoordinates.localPositionOf(itemInRoot, parentRowOffset).y,
                    rootCoordinates.localPositionOf(childInRoot, Offset.Zero).y
                ) - (layout.childPosition and 0xFFFFFFFFL).toInt() - currentTranslationY
                val childHeight = state.childSize.height.toFloat()
                // Subtracts the shift produced by scaling about the transform origin and the
                // padding scaled by motionScaleY, so the collapse begins where the row visually
                // sits.
                state.collapseStartY = anchor - (1.0f - motionScaleY) *
                    (scope.transformOrigin.pivotFractionY * childHeight) -
                    motionScaleY * layout.padding
            }
        }

        // Falls back from the stored collapse start to layout.childStartY, and then to 0.
        val collapseStartY = state.collapseStartY ?: layout?.childStartY ?: 0.0f
        // The offset shrinks as reveal grows. With start 80 at reveal 0.25, the offset is 0.75 ×
        // 80 = 60, plus currentTranslationY.
        scope.translationY = (1.0f - reveal) * collapseStartY + currentTranslationY
        // A value from surfaceAlpha that is not a Number throws ClassCastException here.
        scope.alpha = (surfaceAlpha.invoke() as Number).toFloat()
        scope.compositingStrategy = CompositingStrategy.ModulateAlpha
        return Unit
    }
}
