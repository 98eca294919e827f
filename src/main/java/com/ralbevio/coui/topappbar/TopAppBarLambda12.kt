/*
 * Holds a full set of app bar arguments and, when invoked with a composer, passes them unchanged
 * to AppBarLayout__UtchM0. The stored changed and defaults values are used as the flags, so the
 * second invoke argument is never read.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Stack
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.text.TextStyle

internal class TopAppBarLambda12 : Function2<Any?, Any?, Unit> {
    @JvmField var title: ComposableLambdaImpl? = null
    @JvmField var navigationIcon: ComposableLambdaImpl? = null
    @JvmField var changed: Int = 0
    @JvmField var defaults: Short = 0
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
        // The lowest bit of the stored changed value is forced on before it goes through
        // Stack.updateChangedFlags, and the Short defaults value is widened to Int for the call.
        TopAppBarKt.AppBarLayout__UtchM0(
            title,
            navigationIcon,
            actions,
            colors,
            insets,
            expandedHeight,
            collapsedHeight,
            state,
            expandedTitleStyle,
            collapsedTitleStyle,
            composer,
            Stack.updateChangedFlags(changed or 1),
            defaults.toInt(),
        )
    }
}
