/*
 * Turns one class into two unrelated callbacks, picked by classId and fed through the untyped
 * fields f0, f1 and f2. Id 0 is a tap handler: it reads the current callback from state, plays
 * haptic feedback when asked, then passes on the requested value. Every other id draws a hover and
 * a press mask as two stacked capsules over the draw scope.
 */
package com.ralbevio.coui.switch_

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.ralbevio.coui.effect.CouiStateProgressValue
import com.ralbevio.coui.effect.maskColor

class CouiTapAndCapsuleMaskBlocks(val classId: Byte) : Function1<Any?, Any?> {
  var f0: State<*>? = null

  var f1: Any? = null

  var f2: Boolean = false

  @Suppress("UNCHECKED_CAST")
  public override fun invoke(argument: Any?): Any? = when (classId.toInt()) {
    0 -> {
      val onCheckedChange = f0 as MutableState<Function1<Boolean, Unit>?>
      val view = f1 as View
      val hapticsEnabled = f2
      val nextChecked = argument as Boolean
      // The callback is read from state at tap time, so the latest one set by recomposition is
      // used. With null the tap is dropped entirely, haptics included.
      val callback = onCheckedChange.value
      if (callback != null) {
        // Haptic feedback only while the view is attached.
        if (hapticsEnabled && view.isAttachedToWindow) {
          view.performHapticFeedback(302)
        }
        callback.invoke(nextChecked)
      }
      Unit
    }
    else -> {
      val primaryProgress = f0 as CouiStateProgressValue
      // f2 chooses the dark or light colour pair, and each progress value sets how strongly its
      // mask shows.
      val isDark = f2
      val secondaryProgress = f1 as CouiStateProgressValue
      val scope = argument as DrawScope
      // Half the shorter side makes the mask a capsule. A 52 by 32 size gets radius 16.
      val radius = scope.size.minDimension * 0.5f
      val cornerRadius = CornerRadius(radius, radius)
      scope.drawRoundRect(
        color = maskColor(if (isDark) 654311423 else 335544320, primaryProgress.value.toFloat()),
        cornerRadius = cornerRadius,
      )
      scope.drawRoundRect(
        color = maskColor(if (isDark) 857378047 else 520126719, secondaryProgress.value.toFloat()),
        cornerRadius = cornerRadius,
      )
      Unit
    }
  }
}
