/*
 * A function object that publishes the dialog's Window to the shared windowState and then applies
 * configureWindow to it. Unlike ConfigureWindowAction, it needs a non-null Window.
 * CouiDialogWindowContent runs it from a SideEffect.
 */
package com.ralbevio.coui.dialog

import android.view.Window
import androidx.compose.runtime.MutableState

internal class SetWindowAction(
    private val windowState: MutableState<Window?>,
    private val window: Window,
    private val placement: CouiDialogPlacement,
    private val colors: CouiDialogColors,
    private val imeAnimation: Boolean?,
    private val displayCutoutMode: Int?,
    private val fullscreen: Boolean
) : () -> Unit {
    override fun invoke() {
        windowState.value = window
        configureWindow(
            placement,
            colors,
            imeAnimation,
            displayCutoutMode,
            fullscreen,
            window
        )
    }
}
