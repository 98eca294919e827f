/*
 * Pointer input handler that runs only if interactive is true when the pointer block starts. It
 * then builds one drag gesture from its current field values and runs it for every gesture. Field
 * changes made after the block has started are not seen by that gesture.
 */
package com.ralbevio.coui.switch_

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates

class CouiSwitchDragInput : PointerInputEventHandler {
  lateinit var motion: CouiSwitchMotion

  var interactive: Boolean = false

  lateinit var coordinates: MutableState<LayoutCoordinates?>

  var widthPx: Float = 0.0f

  var travel: Float = 0.0f

  lateinit var touchPressed: MutableState<Boolean>

  public override suspend fun PointerInputScope.invoke() {
    if (interactive) {
      val gesture = CouiSwitchDragGesture(motion, coordinates, widthPx, travel, touchPressed)
      awaitEachGesture {
        with(gesture) { trackGesture() }
      }
    }
  }
}
