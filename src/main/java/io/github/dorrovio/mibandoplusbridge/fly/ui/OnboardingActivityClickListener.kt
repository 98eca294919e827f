/*
 * Handles a dialog button click: id 0 advances the onboarding activity, any other id resets its
 * import prompt; set activity before clicks.
 */
package io.github.dorrovio.mibandoplusbridge.fly.ui

import android.content.DialogInterface

class OnboardingActivityClickListener(private val classId: Byte) : DialogInterface.OnClickListener {
    lateinit var activity: OnboardingActivity

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (classId.toInt()) {
            0 -> activity.advance()
            else -> activity.resetImportPrompt()
        }
    }
}
