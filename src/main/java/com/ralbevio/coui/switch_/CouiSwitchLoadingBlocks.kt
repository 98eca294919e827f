package com.ralbevio.coui.switch_

import androidx.compose.runtime.DisposableEffectScope

class CouiSwitchLoadingBlocks(val classId: Byte) : Function1<Any?, Any?> {
  var motion: CouiSwitchLoadingMotion? = null

  /**
   * classId 0 returns the dispose handle for the loading motion. The other ids write the Float
   * argument into one motion property and need motion to be set.
   */
  public override fun invoke(value: Any?): Any? {
    return when (classId.toInt()) {
      0 -> {
        value as DisposableEffectScope
        val result = SwitchKtSwitchLambda20InlinedOnDispose1(0)
        result.loadingMotionInlined = motion
        result
      }
      1 -> {
        motion!!.thumbScale = value as Float
        Unit
      }
      2 -> {
        motion!!.scale = value as Float
        Unit
      }
      else -> {
        motion!!.alpha = value as Float
        Unit
      }
    }
  }
}
