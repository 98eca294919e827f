package io.github.dorrovio.mibandoplusbridge.fly

import android.os.Bundle
import android.widget.TextView
import com.ralbevio.coui.host.PostedAppTask
import io.github.dorrovio.mibandoplusbridge.fly.integration.CredentialProvider
import java.lang.invoke.VarHandle

/**
 * classId picks the branch. 0 calls the credential provider and posts the result to app.main. Any
 * other value applies that result through app.show.
 */
class CredentialCallTask(val classId: Byte) : Runnable {
    lateinit var activity: MainActivity
    var extras: Bundle? = null
    lateinit var view: TextView
    lateinit var method: String

    override fun run() {
        when (classId) {
            0.toByte() -> {
                val app = activity
                val localMethod = method
                val localExtras = extras
                val localView = view
                val mainHandler = app.main
                try {
                    val extras = app.contentResolver.call(CredentialProvider.URI, localMethod, null, localExtras)
                    val ui = CredentialCallTask(1)
                    ui.activity = app
                    ui.extras = extras
                    ui.view = localView
                    ui.method = localMethod
                    // Orders the field writes above before post hands the object to the handler,
                    // so it never sees uninitialised lateinit fields.
                    VarHandle.storeStoreFence()
                    mainHandler.post(ui)
                } catch (e: RuntimeException) {
                    val fail = PostedAppTask(10)
                    fail.owner = app
                    fail.argument = localView
                    VarHandle.storeStoreFence()
                    mainHandler.post(fail)
                }
            }
            else -> {
                val app = activity
                val extras = extras
                val view = view
                val method = method
                val expire = app.expireRefresh
                val mainHandler = app.main
                // The result arrives later, so it is dropped once the activity is destroyed.
                if (!app.isDestroyed) {
                    app.show(extras, view)
                    // Only these three methods re-arm expireRefresh. The earlier pending run is
                    // removed and the new one runs 120,100 ms after this result.
                    if (method == "openWindow" || method == "openDiagnostics" || method == "openCapture") {
                        mainHandler.removeCallbacks(expire)
                        mainHandler.postDelayed(expire, 120_000L + 100L)
                    }
                }
            }
        }
    }

}
