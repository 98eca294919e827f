/*
 * Composes the app bar layout for a bar that does not collapse, or skips the group when the
 * composer declines to execute.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.internal.ComposableLambdaImpl

internal class TopAppBarLambda6 : Function2<Any?, Any?, Unit> {
    @JvmField var title: ComposableLambdaImpl? = null
    @JvmField var navigationIcon: ComposableLambdaImpl? = null
    @JvmField var actions: Function3<*, *, *, *>? = null
    @JvmField var colors: CouiTopAppBarColors? = null
    @JvmField var insets: WindowInsets? = null

    override fun invoke(composerArg: Any?, changedArg: Any?) {
        val composer = composerArg as GapComposer
        val changed = changedArg as Int
        if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
            val expandedHeight = CouiTopAppBarDefaults.expandedHeight
            // Both heights get the same value of 52, and the state and title styles are null, so
            // only title, icons, actions, colors and insets vary between calls.
            TopAppBarKt.AppBarLayout__UtchM0(title, navigationIcon, actions, colors, insets, 52.0f, 52.0f, null, null, null, composer, 12582912, 768)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
