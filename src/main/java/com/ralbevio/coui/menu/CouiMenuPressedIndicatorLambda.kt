/*
 * Wraps a CouiMenuPressedIndicator call as a (Composer?, Int) function over fields set beforehand.
 * Both classId branches make the same call with fixed flags 513, so neither classId nor the
 * incoming changed value affects it.
 */
package com.ralbevio.coui.menu

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.unit.Dp
import com.ralbevio.coui.effect.CouiStateProgress

class CouiMenuPressedIndicatorLambda(
  val classId: Byte,
) : Function2<Composer?, Int, Unit> {
  /**
   * May be null and is forwarded unchanged; progress and onClick must be assigned before invoke.
   */
  var size: Dp? = null

  var visible: Boolean = false

  lateinit var progress: CouiStateProgress

  var pressed: Boolean = false

  lateinit var onClick: () -> Unit

  override fun invoke(composer: Composer?, changed: Int) {
    when (classId) {
      0.toByte() -> CouiMenuPressedIndicator(
        size = size,
        visible = visible,
        progress = progress,
        pressed = pressed,
        onClick = onClick,
        `$composer` = composer,
        `$changed` = updateChangedFlags(513),
      )
      else -> CouiMenuPressedIndicator(
        size = size,
        visible = visible,
        progress = progress,
        pressed = pressed,
        onClick = onClick,
        `$composer` = composer,
        `$changed` = updateChangedFlags(513),
      )
    }
  }
}
