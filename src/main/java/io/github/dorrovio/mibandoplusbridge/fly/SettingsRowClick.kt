/*
 * Handles settings-row clicks. Id 0 opens the setup page as a secondary page, passing along a
 * MainActivityAction(10) bound to the activity, with a fence that publishes that field first. Any
 * other id flips the row's toggle.
 */
package io.github.dorrovio.mibandoplusbridge.fly

import android.view.KeyEvent
import android.view.View
import io.github.dorrovio.mibandoplusbridge.fly.ui.BridgeScreen
import java.lang.invoke.VarHandle

class SettingsRowClick(val classId: Byte) : View.OnClickListener {
    lateinit var target: KeyEvent.Callback

    override fun onClick(view: View) {
        val target = target
        when (classId) {
            0.toByte() -> {
                val app = target as MainActivity
                val page = app.setupPage
                val then = MainActivityAction(10)
                then.activity = app
                VarHandle.storeStoreFence()
                app.showSecondaryPage(page, "首次设置", then)
            }
            else -> (target as BridgeScreen.ToggleRow).toggle.toggle()
        }
    }

}
