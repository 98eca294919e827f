/*
 * Calls Switch again with the stored arguments and the given Composer, so the captured fields must
 * follow Switch's parameter order. The incoming changed flags are ignored, and updateChangedFlags
 * always gets the fixed value 1.
 */
package com.ralbevio.coui.switch_

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

class SwitchKtExternalSyntheticLambda9() : Function2<Any?, Any?, Any?> {
  lateinit var f0: Modifier

  var f1: Boolean = false

  var f2: Function1<Boolean, Unit>? = null

  var f3: Boolean = false

  lateinit var f4: CouiSwitchColors

  var f5: Boolean = false

  var f7: Function1<Boolean, Unit>? = null

  var f10: Boolean = false

  public override fun invoke(composer: Any?, changed: Any?): Any? {
    changed as Int
    Switch(f0, f1, f2, f3, f4, f5, f7, f10, composer as Composer, updateChangedFlags(1))
    return Unit
  }
}
