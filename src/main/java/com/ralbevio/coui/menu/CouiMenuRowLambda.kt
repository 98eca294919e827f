/*
 * Replays a CouiMenuRow call from fields set beforehand; item and onClick must be assigned before
 * invoke. The changed flags are fixed at 1 whatever value is passed in.
 */
package com.ralbevio.coui.menu

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

class CouiMenuRowLambda : Function2<Composer?, Int, Unit> {
  lateinit var item: CouiMenuItem

  var selected: Boolean = false

  var enabled: Boolean = false

  lateinit var onClick: () -> Unit

  override fun invoke(composer: Composer?, changed: Int) {
    CouiMenuRow(
      item = item,
      selected = selected,
      enabled = enabled,
      onClick = onClick,
      `$composer` = composer,
      `$changed` = updateChangedFlags(1),
    )
  }
}
