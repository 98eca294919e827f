/*
 * Composes the app bar layout from its stored fields when the composer agrees to execute, and
 * skips to the end of the group otherwise. TopAppBarLambda2 fills it and wraps it in a dark-theme
 * provider.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.text.TextStyle

internal class TopAppBarLambda7 : Function2<Any?, Any?, Unit> {
    @JvmField var title: ComposableLambdaImpl? = null
    @JvmField var navigationIcon: ComposableLambdaImpl? = null
    @JvmField var actions: Function3<*, *, *, *>? = null
    @JvmField var colors: CouiTopAppBarColors? = null
    @JvmField var insets: WindowInsets? = null
    @JvmField var expandedHeight: Float = 0.0f
    @JvmField var collapsedHeight: Float = 0.0f
    @JvmField var state: CouiCollapsingAppBarState? = null
    @JvmField var expandedTitleStyle: TextStyle? = null
    @JvmField var collapsedTitleStyle: TextStyle? = null

    override fun invoke(composerArg: Any?, changedArg: Any?) {
        val composer = composerArg as GapComposer
        val changed = changedArg as Int
        if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
            // Zero is passed for both the changed and default flags, unlike TopAppBarLambda12,
            // which forwards its stored values.
            TopAppBarKt.AppBarLayout__UtchM0(title, navigationIcon, actions, colors, insets, expandedHeight, collapsedHeight, state, expandedTitleStyle, collapsedTitleStyle, composer, 0, 0)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
