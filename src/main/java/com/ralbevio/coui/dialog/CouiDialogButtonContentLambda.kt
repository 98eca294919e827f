/*
 * Holds every argument of one DialogButton call in mutable fields and replays that call with a
 * given composer on each invocation, so the button can be composed again from the stored values.
 */
package com.ralbevio.coui.dialog

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Stack
import androidx.compose.ui.Modifier

class CouiDialogButtonContentLambda : (GapComposer, Int) -> Unit {
    /**
     * The four lateinit fields must be assigned before invoke, or reading them throws.
     */
    lateinit var modifier: Modifier
    lateinit var label: String
    lateinit var onClick: () -> Unit
    @JvmField var enabled: Boolean = false
    @JvmField var selected: Boolean = false
    lateinit var style: CouiDialogActionStyle
    @JvmField var loading: Boolean = false
    lateinit var colors: CouiDialogActionColors
    @JvmField var weight: Float? = null
    @JvmField var changed: Int = 0
    @JvmField var flags: Short = 0

    /**
     * The incoming changedFlags is ignored: the stored changed value, with bit 0x1 forced on, goes
     * through Stack.updateChangedFlags, and flags is passed on as an Int.
     */
    override fun invoke(composer: GapComposer, changedFlags: Int) {
        DialogButton(
            modifier,
            label,
            onClick,
            enabled,
            selected,
            style,
            loading,
            colors,
            weight,
            composer,
            Stack.updateChangedFlags(changed or 0x1),
            flags.toInt()
        )
    }
}
