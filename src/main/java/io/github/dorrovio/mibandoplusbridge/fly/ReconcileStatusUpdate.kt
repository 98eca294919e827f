package io.github.dorrovio.mibandoplusbridge.fly

/** Kind 1: shows the reconcile's message (none when empty) and refreshes the device card. */
class ReconcileStatusUpdate(val classId: Byte) : Runnable {
    lateinit var activity: MainActivity
    var message: String = ""

    override fun run() {
        val app = activity
        if (app.isDestroyed) return
        if (message.isNotEmpty()) app.showStatus(message)
        app.refreshDevice()
    }
}
