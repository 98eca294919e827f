/*
 * Returns one of three results chosen by classId from f0: id 0 casts it to CouiSwitchLoadingMotion
 * and returns Unit, id 1 reports whether an app bar state is fully collapsed, and any other id
 * returns f0 as a ViewParent.
 */
package com.ralbevio.coui.switch_

import android.view.ViewParent
import com.ralbevio.coui.topappbar.CouiCollapsingAppBarState
import kotlin.ranges.coerceIn

class CouiCollapsedCheckBlocks(val classId: Byte) : Function0<Any?> {
  var f0: Any? = null

  public override fun invoke(): Any? = when (classId.toInt()) {
    0 -> {
      f0 as CouiSwitchLoadingMotion
      Unit
    }
    1 -> {
      val state = f0 as CouiCollapsingAppBarState?
      val fraction = if (state != null) {
        (state.offsetPx / state.rangePx).coerceIn(0.0f, 1.0f)
      } else {
        null
      }
      // A null state gives false; offset 120 over range 120 clamps to 1.0 and gives true, while 60
      // over 120 gives 0.5 and false.
      fraction != null && fraction == 1.0f
    }
    else -> f0 as ViewParent?
  }
}
