/*
 * Saves the voice-assistant form on a worker thread and reports back on the main thread. The
 * caller fills the fields before run(). run() then trims every text field except systemPrompt,
 * normalizes baseUrl and writes everything in one commit. Afterwards it posts a toast and a
 * control reload through app.main.
 */
package io.github.dorrovio.mibandoplusbridge.fly

import android.content.Context
import android.widget.Toast
import io.github.dorrovio.mibandoplusbridge.fly.voice.VoiceAssistantSettings

/**
 * The voice settings' save, on the worker: writes the store voice-assistant as VoiceAssistantSettings.load
 * reads it (a blank key input keeps the stored key, another is stored encrypted), then tells the screen.
 */
class VoiceSettingsSave : Runnable {
    lateinit var activity: MainActivity
    var presetId = ""
    var assistantEnabled = false
    var baseUrl = ""
    var transcriptionModel = ""
    var chatModel = ""
    var systemPrompt = ""
    var apiKey = ""
    var captureRaw = false
    var asrUrl = ""
    var asrApiKey = ""

    override fun run() {
        val app = activity
        val editor = app.applicationContext.getSharedPreferences("voice-assistant", Context.MODE_PRIVATE).edit()
            .putString("preset", presetId)
            .putBoolean("enabled", assistantEnabled)
            .putString("baseUrl", VoiceAssistantSettings.normalizeBaseUrl(baseUrl.trim()))
            .putString("transcriptionModel", transcriptionModel.trim())
            .putString("chatModel", chatModel.trim())
            .putString("systemPrompt", systemPrompt)
            .putBoolean("captureRaw", captureRaw)
            .putString("asrUrl", asrUrl.trim())
        // If encrypt throws a RuntimeException, saved becomes false. Because of the && below,
        // commit is then skipped, so none of the fields are written.
        var saved = try {
            if (apiKey.isNotBlank()) editor.putString("apiKeyCiphertext", VoiceAssistantSettings.encrypt(apiKey.trim()))
            if (asrApiKey.isNotBlank()) editor.putString("asrApiKeyCiphertext", VoiceAssistantSettings.encrypt(asrApiKey.trim()))
            true
        } catch (failure: RuntimeException) {
            false
        }
        saved = saved && editor.commit()
        // The toast and reload run on the main thread. If the activity was destroyed in the
        // meantime, both are skipped.
        app.main.post {
            if (app.isDestroyed) return@post
            Toast.makeText(app, if (saved) "语音助手设置已保存" else "设置保存中断，再试一次", Toast.LENGTH_SHORT).show()
            app.loadVoiceAssistantControls()
        }
    }
}
