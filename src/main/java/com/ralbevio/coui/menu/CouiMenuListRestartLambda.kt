/*
 * Captures the arguments of one CouiMenuList call in its fields and, each time it is invoked with
 * a composer, passes all of them back to MenuKt.CouiMenuList_XXezeFA together with that composer.
 */
package com.ralbevio.coui.menu

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Stack
import androidx.compose.ui.Modifier

class CouiMenuListRestartLambda : (Any?, Any?) -> Any? {
    @JvmField var `f$0`: Modifier? = null
    @JvmField var `f$1`: List<*>? = null
    @JvmField var `f$10`: (() -> Any?)? = null
    /**
     * Combined with 1 by bitwise or and passed through Stack.updateChangedFlags before it is
     * handed on as the changed-flags argument.
     */
    @JvmField var `f$11`: Int = 0
    @JvmField var `f$13`: Short = 0
    @JvmField var `f$2`: Boolean = false
    @JvmField var `f$3`: ((Any?) -> Any?)? = null
    @JvmField var `f$4`: CouiMenuSelection? = null
    @JvmField var `f$5`: ScrollState? = null
    @JvmField var `f$6`: String? = null
    @JvmField var `f$7`: Byte = 0
    @JvmField var `f$8`: CouiMenuPanel? = null
    @JvmField var `f$9`: Int? = null

    override fun invoke(composerArgument: Any?, changed: Any?): Any? {
        // The changed argument is ignored. Any first argument that is not a GapComposer throws
        // ClassCastException.
        val composer = composerArgument as GapComposer
        // Recomposes the menu list with the captured arguments.
        MenuKt.CouiMenuList_XXezeFA(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`,
            composer, Stack.updateChangedFlags(`f$11` or 1), `f$13`)
        return Unit
    }
}
