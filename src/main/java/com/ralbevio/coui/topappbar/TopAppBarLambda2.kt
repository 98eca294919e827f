/*
 * Composes an app bar under a dark-theme setting. When the composer agrees to execute, it provides
 * darkTheme through LocalCouiDarkTheme and composes a TopAppBarLambda7 that carries every other
 * stored field. Otherwise it skips to the end of the current group.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Stack
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.text.TextStyle

import com.ralbevio.coui.theme.CouiThemeKt

internal class TopAppBarLambda2 : Function2<Any?, Any?, Unit> {
    @JvmField var darkTheme: Boolean = false
    @JvmField var title: ComposableLambdaImpl? = null
    @JvmField var collapsedTitleStyle: TextStyle? = null
    @JvmField var navigationIcon: ComposableLambdaImpl? = null
    @JvmField var actions: Function3<*, *, *, *>? = null
    @JvmField var colors: CouiTopAppBarColors? = null
    @JvmField var insets: WindowInsets? = null
    @JvmField var expandedHeight: Float = 0.0f
    @JvmField var collapsedHeight: Float = 0.0f
    @JvmField var state: CouiCollapsingAppBarState? = null
    @JvmField var expandedTitleStyle: TextStyle? = null

    override fun invoke(composerArg: Any?, changedArg: Any?) {
        val composer = composerArg as GapComposer
        val changed = changedArg as Int
        // Both arguments come from the changed value: bit 0, and whether its two low bits differ
        // from 2.
        if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
            val value = CouiThemeKt.LocalCouiDarkTheme provides darkTheme
            // A new TopAppBarLambda7 is filled on each run, and darkTheme is the only field not
            // copied, because it reaches that subtree only through the composition local.
            val lambda = TopAppBarLambda7()
            lambda.title = title
            lambda.navigationIcon = navigationIcon
            lambda.actions = actions
            lambda.colors = colors
            lambda.insets = insets
            lambda.expandedHeight = expandedHeight
            lambda.collapsedHeight = collapsedHeight
            lambda.state = state
            lambda.expandedTitleStyle = expandedTitleStyle
            lambda.collapsedTitleStyle = collapsedTitleStyle
            // The fixed key lets rememberComposableLambda keep the same wrapper across
            // recompositions, and the dark-theme value applies to everything that wrapper
            // composes.
            Stack.CompositionLocalProvider(
                value,
                Expect_jvmKt.rememberComposableLambda(-1526218868, lambda, composer),
                composer,
                56,
            )
        } else {
            composer.skipToGroupEnd()
        }
    }
}
