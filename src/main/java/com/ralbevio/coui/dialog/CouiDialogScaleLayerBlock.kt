/*
 * Scales the layer about its top-left corner, then translates it so the scaled box stays centred
 * and sits lower by yOffset. A null yOffset moves it by the full height plus extraOffset.
 */
package com.ralbevio.coui.dialog

import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

internal class CouiDialogScaleLayerBlock(
    private val scale: Float,
    private val yOffset: Float?,
    private val extraOffset: Float,
    private val alpha: Float,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(scope: GraphicsLayerScope) {
        scope.apply {
            // The centring translation below only holds because scaling starts from (0, 0).
            transformOrigin = TransformOrigin(0f, 0f)
            scaleX = scale
            scaleY = scale
            translationX = size.width * (1f - scale) / 2f
            translationY = size.height * (1f - scale) / 2f +
                (yOffset ?: (size.height + extraOffset))
            this.alpha = this@CouiDialogScaleLayerBlock.alpha
        }
    }
}
