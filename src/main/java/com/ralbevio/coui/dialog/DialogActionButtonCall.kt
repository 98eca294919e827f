/*
 * Holds one action button's arguments and, when invoke runs inside a composition, passes them
 * unchanged to the DialogActionButton composable.
 */
package com.ralbevio.coui.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class DialogActionButtonCall(
    private val action: CouiDialogAction,
    private val colors: CouiDialogColors,
    private val isPrimary: Boolean,
    private val isSecondary: Boolean,
    private val modifier: Modifier,
    private val enabled: Boolean
) {

    @Composable
    fun invoke() {
        com.ralbevio.coui.dialog.DialogActionButton(action, colors, isPrimary, isSecondary, modifier, enabled)
    }
}
