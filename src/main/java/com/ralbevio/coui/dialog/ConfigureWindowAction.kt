/*
 * Wraps configureWindow as a no-argument function object that holds its settings, so it fits
 * wherever a () -> Unit is expected. Invoking it does nothing when window is null.
 */
package com.ralbevio.coui.dialog

import android.view.Window

internal class ConfigureWindowAction(
    private val window: Window?,
    private val type: CouiDialogPlacement,
    private val dialogColors: CouiDialogColors,
    private val imeAnimation: Boolean?,
    private val displayCutoutMode: Int?,
    private val fullscreen: Boolean
) : () -> Unit {
    override fun invoke() {
        window?.let {
            configureWindow(
                type,
                dialogColors,
                imeAnimation,
                displayCutoutMode,
                fullscreen,
                it
            )
        }
    }
}
