/*
 * Runs one of two composable bodies, chosen by the classId given at construction, and the loosely
 * typed fields are read as different types in each. With classId 0 they are read as the pieces of
 * a small app bar, which is composed under a LocalCouiDarkTheme value taken from flag. With any
 * other classId they are read as the modifier, click callback, renderer and style of a
 * TopAppBarButton, which receives flag directly.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Stack
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.Modifier

import com.ralbevio.coui.effect.CouiFloatingRenderer
import com.ralbevio.coui.theme.CouiThemeKt

internal class TopAppBarLambda4(
    private val classId: Byte,
) : Function2<Any?, Any?, Unit> {
    @JvmField var flag: Boolean = false
    @JvmField var content: ComposableLambdaImpl? = null
    /**
     * Holds a navigation icon for classId 0 and a Modifier otherwise, and the same dual use
     * applies to callback, rendererOrColors and styleOrInsets.
     */
    @JvmField var modifierOrIcon: Any? = null
    @JvmField var callback: Function<*>? = null
    @JvmField var rendererOrColors: Any? = null
    @JvmField var styleOrInsets: Any? = null

    override fun invoke(composerArg: Any?, changedArg: Any?) {
        when (classId.toInt()) {
            0 -> {
                val title = content
                // These casts are to nullable types, so a null field passes through, but a value
                // of the other branch's type throws ClassCastException.
                val navigationIcon = modifierOrIcon as ComposableLambdaImpl?
                val actions = callback as Function3<*, *, *, *>?
                val colors = rendererOrColors as CouiTopAppBarColors?
                val insets = styleOrInsets as WindowInsets?
                val composer = composerArg as GapComposer
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val value = CouiThemeKt.LocalCouiDarkTheme provides flag
                    // TopAppBarLambda6 takes no heights, state or title styles, so this branch
                    // composes the bar without any collapsing input.
                    val lambda = TopAppBarLambda6()
                    lambda.title = title
                    lambda.navigationIcon = navigationIcon
                    lambda.actions = actions
                    lambda.colors = colors
                    lambda.insets = insets
                    Stack.CompositionLocalProvider(
                        value,
                        Expect_jvmKt.rememberComposableLambda(-1801385463, lambda, composer),
                        composer,
                        56,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                val modifier = modifierOrIcon as Modifier?
                val onClick = callback as Function0<*>?
                val renderer = rendererOrColors as CouiFloatingRenderer?
                val style = styleOrInsets as CouiToolbarStyle?
                val composer = composerArg as GapComposer
                // The second invoke argument is ignored here, and the call uses a fixed flag value
                // instead.
                TopAppBarKt.TopAppBarButton(
                    modifier,
                    onClick,
                    flag,
                    renderer,
                    style,
                    content,
                    composer,
                    Stack.updateChangedFlags(1572865),
                )
            }
        }
    }
}
