/*
 * Bundles six one-argument callbacks behind one Function1 and picks the body to run from
 * lambdaId, reading the captured values from first and second. Each branch casts those values
 * without checking them, so they must be assigned with the types that branch expects before the
 * first invoke, or a ClassCastException follows. The branches cover several jobs: graphics-layer
 * transforms for menu motion, recording layout coordinates into states, drawing a captured layer
 * clipped to a source shape, painting a scroll bar drawable over content and reporting a submenu
 * position.
 */
package com.ralbevio.coui.menu

import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toSize
import com.ralbevio.coui.motion.CouiTouchMotion
import kotlin.math.roundToInt

/**
 * Function object shared by several one-argument lambdas; [lambdaId] selects the body that runs.
 */
@Suppress("UNCHECKED_CAST")
class MenuModifierBlocks(@JvmField val lambdaId: Byte) : Function1<Any?, Any?> {
    /**
     * The first captured value; its type depends on lambdaId.
     */
    @JvmField
    var first: Any? = null

    @JvmField
    var second: Any? = null

    override fun invoke(o: Any?): Any? {
        // Ids are not range-checked: any id above 4 falls through to the submenu-position branch.
        when (lambdaId.toInt()) {
            0 -> {
                val motion = first as CouiMenuMotion
                val touchMotion = second as CouiTouchMotion
                val scope = o as GraphicsLayerScope
                val frame = motion.frame
                val scale = frame.scale
                // The touch scale multiplies the frame scale, so a frame scale of 0.9 with a touch
                // scale of 0.95 gives 0.855 on that axis.
                scope.scaleX = touchMotion.scaleX.value * scale
                scope.scaleY = touchMotion.scaleY.value * scale
                // The frame translation is a packed pair of floats: x in the high bits, y in the low bits.
                val translation = frame.translation
                val translationX = translation.x
                // Offsets add rather than multiply: a touch offset of 4 plus a frame offset of 10
                // places the layer 14 pixels over.
                scope.translationX = touchMotion.translationX.value + translationX
                val translationY = translation.y
                scope.translationY = touchMotion.translationY.value + translationY
                scope.alpha = frame.alpha
                // The origin at the center makes scaling pivot around the middle of the layer
                // rather than its top-left corner.
                scope.transformOrigin = TransformOrigin.Center
                scope.compositingStrategy = CompositingStrategy.ModulateAlpha
                return Unit
            }
            1 -> {
                val source = first as CouiMenuMaterialSource
                val state = second as MutableState<Any?>
                val coordinates = o as LayoutCoordinates
                // The coordinates go both into the caller's state and into the source's own
                // delegate, and the drawing branch reads that delegate later, so drawing does
                // nothing until this has run.
                state.value = coordinates
                source.coordinates = coordinates
                return Unit
            }
            2 -> {
                val source = first as CouiMenuMaterialSource
                val containerCoordinates = second as LayoutCoordinates
                val scope = o as DrawScope
                val layer = source.layer
                val path = source.path
                val matrix = source.matrix
                val sourceCoordinates = source.coordinates
                if (sourceCoordinates != null && sourceCoordinates.isAttached && containerCoordinates.isAttached
                    && layer.size != IntSize.Zero) {
                    // The matrix is reset to identity each frame before transformFrom fills it
                    // with the source-to-container mapping.
                    matrix.reset()
                    containerCoordinates.transformFrom(sourceCoordinates, matrix)
                    // The path is cleared first so the new outline is not appended to the previous
                    // frame's outline.
                    path.reset()
                    path.addOutline(
                        source.shape.createOutline(sourceCoordinates.size.toSize(),
                            scope.layoutDirection, scope))
                    val drawContext = scope.drawContext
                    val previousSize = drawContext.size
                    // The transform is concatenated before the clip, so the outline, built in
                    // source space from the source size, lands where the source sits inside the
                    // container.
                    drawContext.canvas.save()
                    try {
                        drawContext.canvas
                            .concat(matrix)
                        val clipContext = scope.drawContext
                        val previousClipSize = clipContext.size
                        clipContext.canvas.save()
                        // The nested save and try keep the clip state balanced even if drawLayer
                        // throws.
                        try {
                            clipContext.canvas
                                .clipPath(path, ClipOp.Intersect)
                            scope.drawLayer(layer)
                        } finally {
                            clipContext.canvas.restore()
                            clipContext.size = previousClipSize
                        }
                    } finally {
                        drawContext.canvas.restore()
                        drawContext.size = previousSize
                    }
                }
                return Unit
            }
            3 -> {
                val bar = first as CouiMenuScrollBar
                val drawable: Drawable = second as StateListDrawable
                val scope = o as ContentDrawScope
                // Content draws first so the scroll bar paints on top of it.
                scope.drawContent()
                // The bar draws only while its alpha is above zero and updateBounds accepts the
                // canvas size. The width comes from the high half of the packed float size and the
                // height from the low half, each rounded to whole pixels.
                if (bar.alpha.value > 0f
                    && bar.updateBounds(scope.size.width.roundToInt(),
                        scope.size.height.roundToInt())) {
                    // The drawable shows its pressed state while the bar is being dragged and an
                    // empty state otherwise.
                    drawable.setState(if (bar.dragging)
                        intArrayOf(android.R.attr.state_pressed) else IntArray(0))
                    drawable.bounds = bar.bounds
                    // Alpha maps from 0..1 to 0..255; for example 0.5 gives 127.5, which rounds to
                    // 128.
                    drawable.alpha = (bar.alpha.value * 255f).roundToInt()
                    drawable.draw(scope.drawContext.canvas.nativeCanvas)
                }
                return Unit
            }
            4 -> {
                val subState = first as SubMenuState
                val contentSize = second as MutableState<Any?>
                val coordinates = o as LayoutCoordinates
                // Stores the root coordinates on the submenu state and publishes their size,
                // boxed, into the content-size state.
                subState.rootCoordinates = coordinates
                contentSize.value = coordinates.size
                return Unit
            }
            else -> {
                val subLayout = first as SubMenuLayout?
                val provider = second as CouiMenuMotionPositionProvider
                // A present submenu layout wins with its child position; only when it is null does
                // the provider's menu position apply.
                return if (subLayout != null) IntOffset((subLayout.childPosition shr 32).toInt(), subLayout.childPosition.toInt())
                    else provider.menuPosition
            }
        }
    }
}
