/*
 * Graphics-layer block for the main panel, driven by state.progress. Kind 0 scales and shifts the
 * panel toward the layout's targets. Other kinds fade the panel instead.
 */
package com.ralbevio.coui.menu

import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

class SubMenuMainPanelLayer(val kind: Byte) : Function1<Any?, Any?> {
    lateinit var state: SubMenuState

    override fun invoke(p1: Any?): Any {
        val scope = p1 as GraphicsLayerScope
        when (kind.toInt()) {
            0 -> {
                val layout = state.layout
                val reveal = state.progress.value
                // Scale moves linearly from 1 toward mainScale. For example, mainScale 0.9 at
                // reveal 0.5 gives (0.9 − 1) × 0.5 + 1 = 0.95. With no layout the scale stays 1.
                scope.scaleX = ((layout?.mainScale ?: 1.0f) - 1.0f) * reveal + 1.0f
                scope.scaleY = scope.scaleX
                // mainOrigin packs the pivot fraction X in its high 32 bits and Y in its low 32
                // bits, each as float bits.
                scope.transformOrigin = layout?.let { TransformOrigin(Float.fromBits((it.mainOrigin shr 32).toInt()), Float.fromBits(it.mainOrigin.toInt())) } ?: TransformOrigin.Center
                scope.translationY = (layout?.mainTranslationY ?: 0.0f) * reveal
            }
            else -> {
                // Alpha falls from 1 at progress 0 to 0.3 at progress 1.
                scope.alpha = state.progress.value * -0.7f + 1.0f
                scope.compositingStrategy = CompositingStrategy.ModulateAlpha
            }
        }
        return Unit
    }
}
