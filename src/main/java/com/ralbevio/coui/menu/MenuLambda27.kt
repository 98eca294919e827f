/*
 * Bundles eight one-argument callbacks behind one Function1 and picks the body to run from
 * lambdaId, reading the captured values from first and second. Each branch casts those values
 * without checking them, so they must be assigned with the types that branch expects before the
 * first invoke, or a ClassCastException follows. The branches cover several jobs: graphics-layer
 * transforms for menu motion, recording layout coordinates into states, drawing a captured layer
 * clipped to a source shape, painting a scroll bar drawable over content, reporting a submenu
 * position, building a dispose object for item-mask progress and removing a posted handler
 * callback.
 */
package com.ralbevio.coui.menu

import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import androidx.collection.`ObjectListKt$$ExternalSyntheticOutline0`
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.geometry.RectKt
import androidx.compose.ui.graphics.AndroidCanvas_androidKt
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.ReusableGraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.node.LayoutNodeDrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.core.os.BundleKt
import androidx.core.provider.`CallbackWrapper$1`
import androidx.core.view.MenuHostHelper
import com.ralbevio.coui.motion.CouiTouchMotion
import com.ralbevio.coui.navigation.CouiFabExpansion
import kotlinx.coroutines.android.HandlerContext
import kotlin.math.roundToInt

/**
 * Function object shared by several one-argument lambdas; [lambdaId] selects the body that runs.
 */
@Suppress("UNCHECKED_CAST")
class MenuLambda27(@JvmField val lambdaId: Byte) : Function1<Any?, Any?> {
    /**
     * The first captured value; its type depends on lambdaId.
     */
    @JvmField
    var first: Any? = null

    @JvmField
    var second: Any? = null

    override fun invoke(o: Any?): Any? {
        // Ids are not range-checked: any id above 6 falls through to the handler-callback branch.
        when (lambdaId.toInt()) {
            0 -> {
                val motion = first as CouiMenuMotion
                val touchMotion = second as CouiTouchMotion
                val scope = o as ReusableGraphicsLayerScope
                val frame = motion.frame
                val scale = frame.scale
                // The touch scale multiplies the frame scale, so a frame scale of 0.9 with a touch
                // scale of 0.95 gives 0.855 on that axis.
                scope.scaleX = (touchMotion.scaleX.value as Number).toFloat() * scale
                scope.scaleY = (touchMotion.scaleY.value as Number).toFloat() * scale
                // The frame translation is a packed pair of floats: x in the high bits, y in the low bits.
                val translation = frame.translation
                val translationX = Float.fromBits((translation shr 32).toInt())
                // Offsets add rather than multiply: a touch offset of 4 plus a frame offset of 10
                // places the layer 14 pixels over.
                scope.translationX = (touchMotion.translationX.value as Number).toFloat() + translationX
                val translationY = Float.fromBits((translation and 0xffffffffL).toInt())
                scope.translationY = (touchMotion.translationY.value as Number).toFloat() + translationY
                scope.alpha = frame.alpha
                // The origin at the center makes scaling pivot around the middle of the layer
                // rather than its top-left corner.
                scope.setTransformOrigin___ExYCQ(Matrix.TransformOrigin(0.5f, 0.5f))
                scope.setCompositingStrategy_aDBOjCE(2)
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
                source.`coordinates$delegate`.value = coordinates
                return Unit
            }
            2 -> {
                val source = first as CouiMenuMaterialSource
                val containerCoordinates = second as LayoutCoordinates
                val scope = o as DrawScope
                val layer = source.layer
                val path = source.path
                val matrix = source.matrix
                val sourceCoordinates = source.`coordinates$delegate`.value as LayoutCoordinates?
                if (sourceCoordinates != null && sourceCoordinates.isAttached && containerCoordinates.isAttached
                    && !IntSize.equals_impl0(layer.size, 0L)) {
                    // The matrix is reset to identity each frame before transformFrom fills it
                    // with the source-to-container mapping.
                    Matrix.reset_impl(matrix)
                    containerCoordinates.transformFrom_EL8BTi8(sourceCoordinates, matrix)
                    // The path is cleared first so the new outline is not appended to the previous
                    // frame's outline.
                    path.reset()
                    Matrix.addOutline(path,
                        source.shape.createOutline_Pq9zytI(BundleKt.toSize_ozmzZPI(sourceCoordinates.getSize_YbymL2g()),
                            scope.layoutDirection, scope))
                    val drawContext = scope.drawContext
                    val previousSize = drawContext.getSize_NH_jbRc()
                    // The transform is concatenated before the clip, so the outline, built in
                    // source space from the source size, lands where the source sits inside the
                    // container.
                    drawContext.canvas.save()
                    try {
                        ((drawContext.mOnInvalidateMenuCallback as DrawResult).block as MenuHostHelper).canvas
                            .concat_58bKbWc(matrix)
                        val clipContext = scope.drawContext
                        val previousClipSize = clipContext.getSize_NH_jbRc()
                        clipContext.canvas.save()
                        // The nested save and try keep the clip state balanced even if drawLayer
                        // throws.
                        try {
                            ((clipContext.mOnInvalidateMenuCallback as DrawResult).block as MenuHostHelper).canvas
                                .clipPath_mtrdD_E(path, 1)
                            RectKt.drawLayer(scope, layer)
                        } finally {
                            clipContext.canvas.restore()
                            clipContext.setSize_uvyYCjk(previousClipSize)
                        }
                    } finally {
                        `ObjectListKt$$ExternalSyntheticOutline0`.m(drawContext, previousSize)
                    }
                }
                return Unit
            }
            3 -> {
                val bar = first as CouiMenuScrollBar
                val drawable: Drawable = second as StateListDrawable
                val scope = o as LayoutNodeDrawScope
                val canvasDrawScope = scope.canvasDrawScope
                // Content draws first so the scroll bar paints on top of it.
                scope.drawContent()
                // The bar draws only while its alpha is above zero and updateBounds accepts the
                // canvas size. The width comes from the high half of the packed float size and the
                // height from the low half, each rounded to whole pixels.
                if ((bar.alpha.value as Number).toFloat() > 0f
                    && bar.updateBounds(Float.fromBits((canvasDrawScope.getSize_NH_jbRc() shr 32).toInt()).roundToInt(),
                        Float.fromBits((0xffffffffL and canvasDrawScope.getSize_NH_jbRc()).toInt()).roundToInt())) {
                    // The drawable shows its pressed state while the bar is being dragged and an
                    // empty state otherwise.
                    drawable.setState(if (bar.`dragging$delegate`.value as Boolean)
                        intArrayOf(android.R.attr.state_pressed) else IntArray(0))
                    drawable.bounds = bar.bounds
                    // Alpha maps from 0..1 to 0..255; for example 0.5 gives 127.5, which rounds to
                    // 128.
                    drawable.alpha = ((bar.alpha.value as Number).toFloat() * 255f).roundToInt()
                    drawable.draw(AndroidCanvas_androidKt.getNativeCanvas(canvasDrawScope.drawContext.canvas))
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
                contentSize.value = IntSize.box_impl(coordinates.getSize_YbymL2g())
                return Unit
            }
            5 -> {
                val subLayout = first as SubMenuLayout?
                val provider = second as CouiMenuMotionPositionProvider
                // A present submenu layout wins with its child position; only when it is null does
                // the provider's menu position apply.
                return IntOffset.box_impl(if (subLayout != null) subLayout.childPosition
                    else (provider.`menuPosition$delegate`.value as IntOffset).packedValue)
            }
            6 -> {
                val pressProgress = first as CouiFabExpansion
                val hoverProgress = second as CouiFabExpansion
                // Packs both progress values into a dispose object with id 4 and returns it to the
                // caller.
                val result = `CouiMenuItemMaskKt$couiMenuItemMask$lambda$3$0$$inlined$onDispose$1`(4.toByte())
                result.`$pressProgress$inlined` = pressProgress
                result.`$hoverProgress$inlined` = hoverProgress
                return result
            }
            else -> {
                val context = first as HandlerContext
                val callback = second as `CallbackWrapper$1`
                // Takes the callback off the handler's queue so it does not run after this point.
                context.handler.removeCallbacks(callback)
                return Unit
            }
        }
    }
}
