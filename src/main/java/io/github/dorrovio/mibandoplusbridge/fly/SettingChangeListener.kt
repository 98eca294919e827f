/*
 * Handles setting callbacks for MainActivity. classId chooses among the toggle-switch branches,
 * while the preset menu and the sleep-window slider each have one handler. Each toggle branch
 * saves or applies its change first and returns false when it cannot, so false means the switch
 * change did not take effect. The activity field must be set before any callback runs.
 */
package io.github.dorrovio.mibandoplusbridge.fly

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import com.ralbevio.coui.host.CouiMenuRowView
import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs
import io.github.dorrovio.mibandoplusbridge.fly.notify.SleepMusic
import io.github.dorrovio.mibandoplusbridge.fly.notify.SleepProtectionSchedule
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService
import io.github.dorrovio.mibandoplusbridge.fly.ui.BridgeScreen
import io.github.dorrovio.mibandoplusbridge.fly.ui.SleepWindowSlider
import io.github.dorrovio.mibandoplusbridge.fly.voice.VoiceAssistantPreset
import org.json.JSONObject

class SettingChangeListener(val classId: Byte) : BridgeScreen.ToggleRow.OnStateChangeListener, CouiMenuRowView.OnValueSelectedListener, SleepWindowSlider.OnRangeChangedListener {
    lateinit var activity: MainActivity

    override fun onStateChange(enabled: Boolean): Boolean {
        val app = activity
        when (classId) {
            // Turning the GPS relay off needs no permission. Turning it on needs fine location,
            // and a permission request is made when it is missing.
            1.toByte() -> {
                if (!enabled) {
                    BandLiveService.setGpsRelayEnabled(app, false)
                    app.showStatus("GPS 中继已关闭。")
                    return true
                }
                if (app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    BandLiveService.ensureProcess(app)
                    BandLiveService.setGpsRelayEnabled(app, true)
                    app.showStatus("GPS 中继已开启，手表运动会使用手机定位。")
                    return true
                }
                // The switch reports false, and the pending flag records that enabling waits on
                // the answer to request code 3.
                app.pendingGpsRelayEnable = true
                app.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 3)
                return false
            }
            // Enabling stamps the arm time. Disabling removes that key, so later reads fall back
            // to their default.
            2.toByte() -> {
                val saved = LocalPrefs.open(app, "features").edit()
                saved.putBoolean("sleepPauseMusic", enabled)
                if (enabled) {
                    saved.putLong("sleepPauseArmedAt", System.currentTimeMillis())
                } else {
                    (saved.next as JSONObject).remove("sleepPauseArmedAt")
                }
                // On a failed commit the switch is refused and the running service is left
                // untouched.
                if (!saved.commit()) {
                    app.showStatus("开关状态保存中断，再拨一次即可。")
                    return false
                }
                // Only a running service that is not stopping gets updated. Otherwise only the
                // saved value changes.
                val service = BandLiveService.instance
                if (service != null && !service.stopRequested) {
                    // The setting is read back from storage rather than taken from enabled, so the
                    // service follows what was saved.
                    service.sleepPauseOn = SleepMusic.enabled(app)
                    // Reset the sleep-music detector before re-arming it
                    val sleepMusic = service.sleepMusic
                    // The detector is reset under its own lock so other threads never see it
                    // half-reset. Its generation is bumped on every reset.
                    synchronized(sleepMusic) {
                        sleepMusic.phase = -1
                        sleepMusic.holdFile = false
                        sleepMusic.baselineAtMs = Long.MAX_VALUE
                        sleepMusic.pausedStart = Long.MIN_VALUE
                        sleepMusic.generation++
                    }
                    // With the feature off or no stored arm time, the armed time becomes
                    // Long.MAX_VALUE.
                    service.sleepArmedAtMs = if (SleepMusic.enabled(app)) {
                        LocalPrefs.open(app, "features").json.optLong("sleepPauseArmedAt", Long.MAX_VALUE)
                    } else {
                        Long.MAX_VALUE
                    }
                    if (service.sleepPauseOn) {
                        // Setting the next-check time to now makes the following sleep-state
                        // request due at once.
                        service.nextSleepStateAt = System.nanoTime()
                        service.requestSleepState(false)
                    }
                }
                return true
            }
            // The contour-glow branch and the bottom-bar action branch both save first, then
            // update whichever bars exist and refresh the settings rows.
            3.toByte() -> {
                val saved = LocalPrefs.open(app, "appearance").edit()
                saved.putBoolean("couiContourGlow", enabled)
                if (!saved.commit()) {
                    Toast.makeText(app, "轮廓光设置保存中断，再试一次", Toast.LENGTH_SHORT).show()
                    return false
                }
                app.screen.tabBar?.setContourGlowEnabled(enabled)
                app.screen.topBar?.setContourGlowEnabled(enabled)
                app.refreshSettingsRows()
                return true
            }
            else -> {
                val saved = LocalPrefs.open(app, "appearance").edit()
                saved.putBoolean("syncActionVisible", enabled)
                if (!saved.commit()) {
                    Toast.makeText(app, "底栏设置保存中断，再试一次", Toast.LENGTH_SHORT).show()
                    return false
                }
                app.screen.tabBar?.setRightActionVisible(enabled)
                app.refreshSettingsRows()
                return true
            }
        }
    }

    /**
     * A preset fills only the fields it provides, so a blank base URL or chat model leaves the
     * user's text in place.
     */
    override fun onValueSelected(presetId: String): Boolean {
        val app = activity
        val preset = VoiceAssistantPreset.fromId(presetId)
        val transcriptionPath = preset.transcriptionPath
        val chatModel = preset.chatModel
        val baseUrl = preset.baseUrl
        app.voicePreset = preset
        app.voiceProviderRow?.setSelectedValue(preset.id)
        app.voiceBaseUrlInput?.takeIf { baseUrl.isNotBlank() }?.setText(baseUrl)
        app.voiceChatModelInput?.takeIf { chatModel.isNotBlank() }?.setText(chatModel)
        if (transcriptionPath.isNotBlank()) {
            // The speech URL joins base and path with a slash, so base B and path P give B/P. A
            // preset with no path leaves both speech fields unchanged.
            app.voiceAsrUrlInput?.setText(if (transcriptionPath.isBlank()) "" else "$baseUrl/$transcriptionPath")
            app.voiceTranscriptionModelInput?.setText(preset.transcriptionModel)
        }
        app.updateVoiceProviderSummary()
        return true
    }

    /** The slider moved: the hour inputs and the hint follow it. */
    override fun onRangeChanged(startMinute: Int, endMinute: Int) {
        val window = SleepProtectionSchedule.Window(startMinute, endMinute)
        activity.setSleepProtectionInputs(window)
        activity.showSleepProtectionHint(sleepProtectionDuration(window), false)
    }

}
