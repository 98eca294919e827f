/*
 * After waiting for a frame, reconciles the thumb with checkedState and always clears
 * completedAttachment. If that attachment did not already equal the checked value, it animates the
 * toggle, but only when no animation or drag is active and the thumb is at least 0.1 from the
 * checked endpoint.
 */
package com.ralbevio.coui.switch_

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import com.ralbevio.coui.text.CouiModifierBlocks
import kotlin.math.abs

class CouiSwitchSettleCheck : suspend (Any?) -> Any? {
  val classId: Byte

  val motion: CouiSwitchMotion

  val checkedState: MutableState<Boolean>

  constructor(motion: CouiSwitchMotion, checkedState: MutableState<Boolean>, classId: Byte) {
    this.classId = classId
    this.motion = motion
    this.checkedState = checkedState
  }

  public override suspend fun invoke(receiver: Any?): Any? {
    withFrameNanos(CouiModifierBlocks(15))
    val checked = checkedState.value
    if (motion.completedAttachment == checked) {
      motion.completedAttachment = null
    } else {
      motion.completedAttachment = null
      if (!motion.toggle.animation.isRunning && motion.drag.phase == CouiSwitchDrag.Phase.Idle &&
          abs(motion.translation - motion.endpoint(checked)) >= 0.1f) {
        motion.animateToggle(checked)
      }
    }
    return Unit
  }
}
