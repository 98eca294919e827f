/*
 * Holds the state of the touch-follow deform: four springs whose positions are copied into a
 * graphics layer, plus the origins and flags that the input handler sets when a gesture starts.
 * The handler animates the springs while a pointer is held, and release springs them back to rest.
 * After dispose, release only clears dragging. rubber and inverseRubber convert a drag distance
 * into a bounded offset and back again.
 */
package com.ralbevio.coui.motion

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Job
import kotlin.math.abs
import kotlin.math.sign

/**
 * 跟手形变的动效状态：按住拖动时平移与缩放随手指弹性变化，松手后回弹。
 *
 * @property deformDistance 缩放形变的弹性距离（px）
 * @property stretchDistance 平移的弹性距离（px）
 */
class CouiTouchMotion(
    val deformDistance: Float,
    val stretchDistance: Float,
) {
    /**
     * Once set, release no longer animates and the input handler skips its gesture setup.
     */
    var disposed = false
    var dragging = false
    var moved = false
    /**
     * Set through onPlaced and cleared by dispose.
     */
    var coordinates: LayoutCoordinates? = null
    var targetSize = IntSize.Zero
    /**
     * Caps scale growth; the handler recomputes it from the target size at each gesture start.
     */
    var maximumScale = 1.2f
    /**
     * Window positions that drag deltas are measured from, shifted so that a new drag continues
     * from the current offset and scale.
     */
    var rubberOrigin = Offset.Zero
    var deformOrigin = Offset.Zero

    /** Cancelled when the motion is disposed. */
    val lifetime: Job = Job()

    val translationXSpring = CouiSpring(0f)
    val translationYSpring = CouiSpring(0f)
    val scaleXSpring = CouiSpring(1f, 0.001f)
    val scaleYSpring = CouiSpring(1f, 0.001f)

    @JvmField val translationX = translationXSpring.position
    @JvmField val translationY = translationYSpring.position
    @JvmField val scaleX = scaleXSpring.position
    @JvmField val scaleY = scaleYSpring.position

    /**
     * 停止所有弹簧，数值停在当前位置。
     */
    fun cancel() {
        translationXSpring.cancel()
        translationYSpring.cancel()
        scaleXSpring.cancel()
        scaleYSpring.cancel()
    }

    /**
     * 松手：平移带着 [velocity]（px/ms）回到 0，缩放回到 1。
     */
    fun release(velocity: Offset) {
        // dragging is cleared before the disposed check, so even a disposed motion leaves the
        // dragging state.
        dragging = false
        if (disposed) return
        // px/ms to the springs' px/s.
        translationXSpring.animateTo(0f, 0.4f, 0.25f, initialVelocity = velocity.x * 1000f)
        translationYSpring.animateTo(0f, 0.4f, 0.25f, initialVelocity = velocity.y * 1000f)
        scaleXSpring.animateTo(1f, 0.4f, 0.25f)
        scaleYSpring.animateTo(1f, 0.4f, 0.25f)
    }

    fun dispose() {
        disposed = true
        cancel()
        coordinates = null
        lifetime.cancel(null)
    }

    fun applyTo(scope: GraphicsLayerScope) {
        scope.translationX = translationX.floatValue
        scope.translationY = translationY.floatValue
        scope.scaleX = scaleX.floatValue
        scope.scaleY = scaleY.floatValue
    }

    /**
     * With coefficient 0.05 and distance 300, rubber(100) ≈ 4.92 and inverseRubber(4.92) ≈ 100.
     * inverseRubber holds only while |value| is below distance, which rubber's output always is.
     */
    companion object {
        /**
         * 橡皮筋阻尼：位移 [value] 越大增长越慢，结果趋近但不超过 [distance]。
         */
        fun rubber(value: Float, coefficient: Float, distance: Float): Float =
            sign(value) * (1f - 1f / (abs(value) * coefficient / distance + 1f)) * distance

        /**
         * [rubber] 的反函数。
         */
        fun inverseRubber(value: Float, coefficient: Float, distance: Float): Float =
            sign(value) * abs(value) * distance / (coefficient * (distance - abs(value)))
    }
}
