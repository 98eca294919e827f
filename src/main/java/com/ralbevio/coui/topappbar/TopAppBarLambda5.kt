/*
 * Holds the arguments for a plain top app bar and, when invoked, passes them to TopAppBar with the
 * supplied composer and a fixed flag value, ignoring the second invoke argument.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Stack
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier

import com.ralbevio.coui.backdrop.CouiBackdrop

internal class TopAppBarLambda5 : Function2<Any?, Any?, Unit> {
    @JvmField var modifier: Modifier? = null
    @JvmField var title: ComposableLambdaImpl? = null
    @JvmField var navigationIcon: ComposableLambdaImpl? = null
    @JvmField var actions: Function3<*, *, *, *>? = null
    @JvmField var darkTheme: Boolean = false
    @JvmField var colors: CouiTopAppBarColors? = null
    @JvmField var insets: WindowInsets? = null
    @JvmField var backdrop: CouiBackdrop? = null

    override fun invoke(composerArg: Any?, changedArg: Any?) {
        val composer = composerArg as GapComposer
        // The darkTheme value is passed as an ordinary argument here, not through a composition
        // local as in TopAppBarLambda2.
        TopAppBarKt.TopAppBar(
            modifier,
            title,
            navigationIcon,
            actions,
            darkTheme,
            colors,
            insets,
            backdrop,
            composer,
            Stack.updateChangedFlags(16777649),
        )
    }
}
