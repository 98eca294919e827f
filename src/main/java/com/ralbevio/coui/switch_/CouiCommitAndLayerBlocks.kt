/*
 * Holds three behaviours behind one Function1, chosen by classId, and all three read the same four
 * capture fields f0 to f3. Id 0 forwards a new checked value to a callback, id 1 draws three
 * progress-weighted mask layers on a DrawScope, and any other id sets translation and scale on a
 * GraphicsLayerScope from touch, press and expansion motions. Callers fill the fields before
 * invoking. Each branch casts them to its own types, so a field set that does not match the
 * classId throws ClassCastException.
 */
package com.ralbevio.coui.switch_

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.ralbevio.coui.effect.CouiStateProgressValue
import com.ralbevio.coui.effect.maskColor
import com.ralbevio.coui.motion.CouiPressMotion
import com.ralbevio.coui.motion.CouiTouchMotion
import com.ralbevio.coui.navigation.CouiFabExpansion

class CouiCommitAndLayerBlocks(val classId: Byte) : Function1<Any?, Any?> {
  var f0: Any? = null

  var f1: Any? = null

  var f2: Any? = null

  var f3: Boolean = false

  @Suppress("UNCHECKED_CAST")
  public override fun invoke(argument: Any?): Any? = when (classId.toInt()) {
    0 -> {
      // In branch 0, f0 is the current checked state, f1 holds the optional callback, f2 is the
      // view used for haptics, and f3 turns haptics on.
      val checkedState = f0 as MutableState<Boolean>
      val onCheckedChange = f1 as MutableState<Function1<Boolean, Unit>?>
      val view = f2 as View
      val hapticsEnabled = f3
      val nextChecked = argument as Boolean
      // Equal values are ignored, so committing the current state neither vibrates nor calls back;
      // this block never writes checkedState itself.
      if (nextChecked != checkedState.value) {
        val callback = onCheckedChange.value
        if (callback != null) {
          // Haptic feedback only while the view is attached.
          if (hapticsEnabled && view.isAttachedToWindow) {
            view.performHapticFeedback(302)
          }
          callback.invoke(nextChecked)
        }
      }
      Unit
    }
    1 -> {
      val primaryProgress = f0 as CouiStateProgressValue
      val isDark = f3
      val secondaryProgress = f1 as CouiStateProgressValue
      val tertiaryProgress = f2 as CouiStateProgressValue?
      val scope = argument as DrawScope
      // Each layer's alpha weight is its progress value as a Float, and isDark picks which of two
      // fixed ARGB ints goes to maskColor.
      scope.drawRect(maskColor(if (isDark) 654311423 else 335544320, primaryProgress.value.toFloat()))
      scope.drawRect(maskColor(if (isDark) 857378047 else 520126719, secondaryProgress.value.toFloat()))
      // The third progress may be null in the capture but is required here; a null throws
      // IllegalStateException after the first two rects are already drawn.
      checkNotNull(tertiaryProgress)
      scope.drawRect(maskColor(if (isDark) 872415231 else 520093696, tertiaryProgress.value.toFloat()))
      Unit
    }
    else -> {
      val motion = f0 as CouiTouchMotion
      val expansion = f1 as CouiFabExpansion?
      val pressScaleEnabled = f3
      val pressMotion = f2 as CouiPressMotion
      val scope = argument as GraphicsLayerScope
      // Horizontal offset adds the expansion's translationX, or 0 without an expansion, while
      // vertical offset comes only from the touch motion.
      scope.translationX = motion.translationX.value.toFloat() + (expansion?.translationX ?: 0.0f)
      scope.translationY = motion.translationY.value.toFloat()
      val scaleX = if (pressScaleEnabled) {
        val touchScaleX = motion.scaleX.value.toFloat()
        // Press and touch scales combine additively around 1: press 0.95 and touch 1.02 give 0.97,
        // not the product 0.969.
        pressMotion.scale.value.toFloat() + touchScaleX - 1.0f
      } else {
        1.0f
      }
      // The combined scale is multiplied by the expansion's snappedScale for the layer width, or
      // by 1 without an expansion; Y uses the height the same way.
      scope.scaleX = scaleX * (expansion?.snappedScale(scope.size.width) ?: 1.0f)
      val scaleY = if (pressScaleEnabled) {
        val touchScaleY = motion.scaleY.value.toFloat()
        pressMotion.scale.value.toFloat() + touchScaleY - 1.0f
      } else {
        1.0f
      }
      scope.scaleY = scaleY * (expansion?.snappedScale(scope.size.height) ?: 1.0f)
      Unit
    }
  }
}
