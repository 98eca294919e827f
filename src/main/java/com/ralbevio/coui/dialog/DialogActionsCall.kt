/*
 * Captures three dialog actions, the colors, two role flags and a layout callback, then forwards
 * them in that order to the DialogActions composable.
 */
package com.ralbevio.coui.dialog

import androidx.compose.runtime.Composable

private class DialogActionsCall(
    private val action: CouiDialogAction,
    private val action1: CouiDialogAction,
    private val action2: CouiDialogAction,
    private val colors: CouiDialogColors,
    private val isPrimary: Boolean,
    private val isSecondary: Boolean,
    private val callback: (Boolean) -> Unit
) {

    @Composable
    fun invoke() {
        com.ralbevio.coui.dialog.DialogActions(action, action1, action2, colors, isPrimary, isSecondary, callback)
    }
}
