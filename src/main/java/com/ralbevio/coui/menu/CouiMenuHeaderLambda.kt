/*
 * A restart callback that calls CouiMenuHeader_8iNrtrE again with the captured modifier, text and
 * variant and the composer it receives, letting composition re-run the header on its own.
 */
package com.ralbevio.coui.menu

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Stack
import androidx.compose.ui.Modifier

/**
 * Restart lambda that re-invokes the menu header composable.
 */
class CouiMenuHeaderLambda : Function2<Any?, Any?, Any?> {
    @JvmField
    var modifier: Modifier? = null

    @JvmField
    var text: String? = null

    @JvmField
    var variant: Byte = 0

    @JvmField
    var changed: Int = 0

    override fun invoke(o: Any?, o1: Any?): Any? {
        val modifier = modifier
        val text = text
        val variant = variant
        val changed = changed
        val composer = o as GapComposer
        // The second argument is unused; the flags come from the saved changed value with bit 0
        // ORed in, passed through updateChangedFlags.
        MenuKt.CouiMenuHeader_8iNrtrE(modifier, text, variant, composer, Stack.updateChangedFlags(changed or 1))
        return Unit
    }
}
