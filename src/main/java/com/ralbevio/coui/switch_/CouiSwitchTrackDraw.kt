/*
 * Fills the switch track, with classId choosing what is drawn. Id 0 fills the bounds with a
 * colour, and any other id overlays two progress-weighted mask layers.
 */
package com.ralbevio.coui.switch_

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.toArgb
import androidx.core.graphics.ColorUtils
import com.ralbevio.coui.effect.CouiStateProgressValue
import com.ralbevio.coui.effect.maskColor

class CouiSwitchTrackDraw(val classId: Byte) : Function1<Any?, Any?> {
  var enabled: Boolean = false

  var f1: Any? = null

  var f2: Any? = null

  var f3: Boolean = false

  public override fun invoke(argument: Any?): Any? = when (classId.toInt()) {
    0 -> {
      val colors = f1 as CouiSwitchColors
      val motion = f2 as CouiSwitchMotion
      val checked = f3
      val scope = argument as DrawScope
      val trackColor = if (enabled) {
        val uncheckedArgb = colors.uncheckedTrack.toArgb()
        val checkedArgb = colors.checkedTrack.toArgb()
        // blendARGB mixes each channel, so a fraction of 0.25 moves a quarter of the way from the
        // unchecked colour to the checked colour.
        Color(ColorUtils.blendARGB(uncheckedArgb, checkedArgb, motion.fraction))
      } else {
        // When disabled, f3 picks one of two fixed colours and the motion fraction is ignored.
        if (checked) colors.disabledCheckedTrack else colors.disabledUncheckedTrack
      }
      scope.drawRect(trackColor)
      Unit
    }
    else -> {
      val primaryProgress = f1 as CouiStateProgressValue
      val isDark = f3
      val secondaryProgress = f2 as CouiStateProgressValue
      val scope = argument as DrawScope
      // A disabled track gets no overlay at all, whatever the progress values are.
      if (enabled) {
        scope.drawRect(maskColor(if (isDark) 654311423 else 335544320, primaryProgress.value.toFloat()))
        scope.drawRect(maskColor(if (isDark) 872415231 else 520093696, secondaryProgress.value.toFloat()))
      }
      Unit
    }
  }
}
