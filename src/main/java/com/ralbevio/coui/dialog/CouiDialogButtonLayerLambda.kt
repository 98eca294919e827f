/*
 * Sets a graphics layer's scale and translation from a touch motion and a press motion, which must
 * both be assigned before the lambda runs. Scale is the touch scale plus the press scale minus
 * one, so a press scale of 1 leaves the touch scale unchanged.
 */
package com.ralbevio.coui.dialog

import androidx.compose.ui.graphics.GraphicsLayerScope
import com.ralbevio.coui.motion.CouiPressMotion
import com.ralbevio.coui.motion.CouiTouchMotion

class CouiDialogButtonLayerLambda(@JvmField val variant: Byte) : (GraphicsLayerScope) -> Unit {
    lateinit var touchMotion: CouiTouchMotion
    lateinit var pressMotion: CouiPressMotion

    override fun invoke(layer: GraphicsLayerScope) {
        val touch = touchMotion
        val press = pressMotion

        // Variant 0 applies the scale before the translation, every other variant the translation first.
        if (variant.toInt() == 0) {
            // Example: a touch scale of 1.02 with a press scale of 0.95 gives 0.97.
            layer.scaleX = touch.scaleX.value + press.scale.value - 1f
            layer.scaleY = touch.scaleY.value + press.scale.value - 1f
            layer.translationX = touch.translationX.value
            layer.translationY = touch.translationY.value
        } else {
            layer.translationX = touch.translationX.value
            layer.translationY = touch.translationY.value
            layer.scaleX = touch.scaleX.value + press.scale.value - 1f
            layer.scaleY = touch.scaleY.value + press.scale.value - 1f
        }
    }
}
