/*
 * Holds the arguments for a large collapsing app bar and, when invoked, passes them to
 * LargeTopAppBar_eeNmP1g with the supplied composer. The second invoke argument is ignored, and a
 * fixed flag value is used instead.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Stack
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

import com.ralbevio.coui.backdrop.CouiBackdrop

internal class TopAppBarLambda3 : Function2<Any?, Any?, Unit> {
    @JvmField var modifier: Modifier? = null
    @JvmField var title: ComposableLambdaImpl? = null
    @JvmField var backdrop: CouiBackdrop? = null
    @JvmField var expandedTitleStyle: TextStyle? = null
    @JvmField var collapsedTitleStyle: TextStyle? = null
    @JvmField var navigationIcon: ComposableLambdaImpl? = null
    @JvmField var actions: Function3<*, *, *, *>? = null
    @JvmField var scrollBehavior: CouiTopAppBarScrollBehavior? = null
    @JvmField var darkTheme: Boolean = false
    @JvmField var colors: CouiTopAppBarColors? = null
    @JvmField var insets: WindowInsets? = null
    @JvmField var expandedHeight: Float = 0.0f
    @JvmField var collapsedHeight: Float = 0.0f

    override fun invoke(composerArg: Any?, changedArg: Any?) {
        val composer = composerArg as GapComposer
        // The argument order differs from the field order, with backdrop placed after the two
        // heights and before the title styles, so a new field has to be inserted at its position
        // in the call, not by its place among the fields.
        TopAppBarKt.LargeTopAppBar_eeNmP1g(
            modifier,
            title,
            navigationIcon,
            actions,
            scrollBehavior,
            darkTheme,
            colors,
            insets,
            expandedHeight,
            collapsedHeight,
            backdrop,
            expandedTitleStyle,
            collapsedTitleStyle,
            composer,
            Stack.updateChangedFlags(433),
        )
    }
}
