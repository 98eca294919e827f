package com.ralbevio.coui.backdrop

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/**
 * Density for backdrop effects, taken from the density captured at recording, not from the drawing
 * context.
 */
class CouiBackdropEffectScope(
   /**
    * Must be set before any conversion, because every method reads it.
    */
   val recordingDensity: Density,
) : Density by recordingDensity {

   var padding = 0f
   var size = Size.Zero

   /**
    * Multiplies directly. With density 2.75, 16dp gives 44px.
    */
   override fun Dp.toPx(): Float {
      return recordingDensity.density * value
   }
}
