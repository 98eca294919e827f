/*
 * One DisposableEffectResult whose classId decides how dispose releases the object held in
 * loadingMotionInlined. That object can be loading animations, a backdrop, a size state reset to
 * zero, a spotlight, press or touch motions, or app bar snap jobs. Ids 1 and 2, and any unlisted
 * id, reach the else branch and are cast to an app bar state.
 */
package com.ralbevio.coui.switch_

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.effect.SpotlightState
import com.ralbevio.coui.motion.CouiPressMotion
import com.ralbevio.coui.motion.CouiTouchMotion
import com.ralbevio.coui.topappbar.CouiCollapsingAppBarState

public class SwitchKtSwitchLambda20InlinedOnDispose1(
  val classId: Byte,
) : DisposableEffectResult {
  var loadingMotionInlined: Any? = null

  @Suppress("UNCHECKED_CAST")
  public override fun dispose(): Unit = when (classId.toInt()) {
    0 -> {
      val motion = loadingMotionInlined as CouiSwitchLoadingMotion
      motion.startAnimation.cancel()
      motion.stopAnimation.cancel()
    }
    3 -> (loadingMotionInlined as CouiBackdrop).release()
    4 -> (loadingMotionInlined as MutableState<IntSize>).value = IntSize(0, 0)
    5 -> {
      val state = loadingMotionInlined as SpotlightState
      state.disposed = true
      state.progressAnimation.cancel()
      state.positionXAnimation.cancel()
      state.positionYAnimation.cancel()
    }
    6 -> {
      val motion = loadingMotionInlined as CouiPressMotion
      // The disposed flag is set before the spring and lifetime are cancelled.
      motion.disposed = true
      motion.spring.cancel()
      motion.lifetime.cancel(null)
    }
    7 -> {
      val motion = loadingMotionInlined as CouiTouchMotion
      motion.disposed = true
      motion.cancel()
      motion.coordinates = null
      motion.lifetime.cancel(null)
    }
    else -> {
      val state = loadingMotionInlined as CouiCollapsingAppBarState
      // Each snap field is cleared after its cancel, so the state keeps no reference to a
      // cancelled snap.
      state.snap?.cancel()
      state.snap = null
      state.contentSnap?.cancel()
      state.contentSnap = null
    }
  }
}
