package com.ralbevio.coui.switch_

import android.view.View
import androidx.compose.runtime.MutableState

class SwitchKtExternalSyntheticLambda2() : Function0<Unit> {
  lateinit var f0: CouiSwitchMotion

  var f1: Boolean = false

  var f2: Boolean = false

  lateinit var f3: MutableState<Boolean>

  var f4: MutableState<Function1<Boolean, Unit>?>? = null

  lateinit var f5: View

  var f6: Boolean = false

  lateinit var f7: MutableState<Boolean>

  /**
   * This runs on every update. It refreshes the commit callback first, then moves the motion
   * toward the new checked value.
   */
  public override fun invoke() {
    val motion = f0
    val checked = f1
    val interactive = f2
    val checkedState = f3
    val onCheckedChange = f4
    val view = f5
    val hapticsEnabled = f6
    val touchPressed = f7
    val commit = SwitchKtExternalSyntheticLambda10(0)
    commit.f0 = checkedState
    commit.f1 = onCheckedChange
    commit.f2 = view
    commit.f3 = hapticsEnabled
    @Suppress("UNCHECKED_CAST")
    motion.onCommit = commit as (Boolean) -> Unit
    val observed = motion.observed
    if (checked != observed) {
      motion.observed = checked
      // If an attachment already settled at the new value, the thumb jumps there instead of
      // animating a second time.
      if (motion.completedAttachment == checked) {
        motion.completedAttachment = null
        motion.snap(checked)
      } else {
        motion.animateToggle(checked)
      }
    } else if (!interactive && motion.drag.phase != CouiSwitchDrag.Phase.Idle) {
      motion.completedAttachment = null
      motion.snap(observed)
    }
    if (!interactive) {
      touchPressed.value = false
    }
  }
}
