/*
 * Puts a fresh commit block (CouiCommitAndLayerBlocks id 0) on motion.onCommit, then reconciles
 * the motion with the checked value it was given.
 */
package com.ralbevio.coui.switch_

import android.view.View
import androidx.compose.runtime.MutableState

class CouiSwitchSync() : Function0<Unit> {
  lateinit var motion: CouiSwitchMotion

  var checked: Boolean = false

  var interactive: Boolean = false

  lateinit var checkedState: MutableState<Boolean>

  var onCheckedChange: MutableState<Function1<Boolean, Unit>?>? = null

  lateinit var view: View

  var hapticsEnabled: Boolean = false

  lateinit var touchPressed: MutableState<Boolean>

  public override fun invoke() {
    val commit = CouiCommitAndLayerBlocks(0)
    commit.f0 = checkedState
    commit.f1 = onCheckedChange
    commit.f2 = view
    commit.f3 = hapticsEnabled
    @Suppress("UNCHECKED_CAST")
    motion.onCommit = commit as (Boolean) -> Unit
    val observed = motion.observed
    if (checked != observed) {
      motion.observed = checked
      // If a finished drag already landed on this value, snap to it instead of animating a second
      // time; otherwise animate to it.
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
