/*
 * Runs the two dismiss steps for CouiLoadingDialog: kind 0 hides the dialog and schedules kind 1,
 * which removes the overlay from its parent 190 ms later, leaving time for the hide animation.
 */
package com.ralbevio.coui.host

import android.view.ViewGroup

internal class CouiLoadingDialogDismiss(private val kind: Byte) : Runnable {
    lateinit var dialog: CouiLoadingDialog

    override fun run() {
        val dialogLocal = dialog
        when (kind) {
            0.toByte() -> {
                dialogLocal.visible = false
                dialogLocal.composeView.postDelayed(CouiLoadingDialogDismiss(1).also { it.dialog = dialogLocal }, 190L)
            }
            else -> (dialogLocal.composeView.parent as? ViewGroup)?.removeView(dialogLocal.composeView)
        }
    }
}
