/*
 * Resets the activity's import prompt when a dialog is cancelled; set activity before showing it.
 */
package io.github.dorrovio.mibandoplusbridge.fly.ui

import android.content.DialogInterface

class OnboardingActivityCancelListener : DialogInterface.OnCancelListener {
    lateinit var activity: OnboardingActivity

    override fun onCancel(dialog: DialogInterface) {
        activity.resetImportPrompt()
    }
}
