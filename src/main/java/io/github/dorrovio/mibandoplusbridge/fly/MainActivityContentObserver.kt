/*
 * Reacts to a content change by refreshing the device view in MainActivity; for any classId other
 * than 0, it first runs the status action with bindingStatus.
 */
package io.github.dorrovio.mibandoplusbridge.fly

import android.database.ContentObserver
import android.os.Handler

class MainActivityContentObserver(
    private val activity: MainActivity,
    handler: Handler,
    private val classId: Byte
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        when (classId.toInt()) {
            0 -> activity.refreshDevice()
            else -> {
                activity.action("status", null, activity.bindingStatus)
                activity.refreshDevice()
            }
        }
    }
}
