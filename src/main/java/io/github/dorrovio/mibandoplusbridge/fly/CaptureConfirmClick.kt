package io.github.dorrovio.mibandoplusbridge.fly

import android.content.DialogInterface

/** The capture confirmations: 2 opens the capture window, then Mi Health; 1 restores official management first. */
class CaptureConfirmClick(val classId: Byte) : DialogInterface.OnClickListener {
    lateinit var activity: MainActivity

    override fun onClick(dialog: DialogInterface?, which: Int) {
        val app = activity
        when (classId.toInt()) {
            2 -> {
                app.action("openCapture", null, app.debugStatus ?: app.bindingStatus)
                app.launchMiHealth(app.debugStatus)
            }
            else -> app.changeOwnership(4, true)
        }
    }
}
