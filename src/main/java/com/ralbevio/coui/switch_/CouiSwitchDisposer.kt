/*
 * On dispose, clears the pressed flag and cancels the toggle and both drag axes. It then returns
 * the drag phase to Idle and drops the stored layout coordinates, so nothing from the old drag
 * remains. All three lateinit fields must be set before dispose runs.
 */
package com.ralbevio.coui.switch_

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates

public class CouiSwitchDisposer : DisposableEffectResult {
  lateinit var touchPressed: MutableState<Boolean>

  lateinit var motion: CouiSwitchMotion

  lateinit var coordinates: MutableState<LayoutCoordinates?>

  public override fun dispose() {
    touchPressed.value = false
    motion.toggle.cancelComplete()
    val drag = motion.drag
    drag.phase = CouiSwitchDrag.Phase.Idle
    drag.horizontal.cancelComplete()
    drag.vertical.cancelComplete()
    coordinates.value = null
  }
}
