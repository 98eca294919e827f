/*
 * Runs one of many UI and background actions for MainActivity, chosen by the byte code given when
 * it is constructed; every branch reads activity, so it must be set before run is called. Some
 * codes create further instances of this same class and pass them as actions to a confirmation
 * dialog or to the activity's worker executor, so a dialog leads on to work (1 to 21 to 23, 19 to
 * 22, and 3 to 12, 13 or 14). Results computed in a branch go back through act.main inside small
 * carrier objects such as CheckResultsAndExport, MainActivityValueAction and
 * ReconcileStatusUpdate. Any code without its own branch runs a reconciliation of band
 * registration, the live service and ownership mode.
 */
package io.github.dorrovio.mibandoplusbridge.fly

import android.app.Activity
import android.content.Intent
import android.net.Uri

import io.github.dorrovio.mibandoplusbridge.fly.data.BandStateRepository
import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs
import io.github.dorrovio.mibandoplusbridge.fly.data.SessionLog
import io.github.dorrovio.mibandoplusbridge.fly.data.SessionLogFilter
import io.github.dorrovio.mibandoplusbridge.fly.notify.SleepProtectionSchedule
import io.github.dorrovio.mibandoplusbridge.fly.protocol.SppDiagnosticClient
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService
import io.github.dorrovio.mibandoplusbridge.fly.service.ServiceRunnable
import io.github.dorrovio.mibandoplusbridge.fly.service.OwnershipController
import io.github.dorrovio.mibandoplusbridge.fly.voice.AivsStreamParser
import io.github.dorrovio.mibandoplusbridge.fly.voice.VoiceAssistantSettings
import io.github.dorrovio.mibandoplusbridge.fly.voice.VoiceText

import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException

import com.ralbevio.coui.host.CouiConfirmDialog.Companion.show

/**
 * kind is compared as an Int, so 0 to 25 have their own branches and any other value, negative
 * bytes included, runs the reconciliation in the else branch.
 */
class MainActivityAction(private val kind: Byte) : Runnable {
    /**
     * The creator sets this right after construction; because it is lateinit, calling run before
     * that throws UninitializedPropertyAccessException.
     */
    lateinit var activity: MainActivity

    override fun run() {
        when (kind.toInt()) {
            0 -> {
                val act = activity
                // The install check for the fixed package is handed to act.main as the flag of
                // CheckResultsAndExport(1), so the follow-up step runs on the main handler and not
                // on the thread running this action.
                val installed = HostIdentity.installed(act, "com.mi.health")
                act.main.post(CheckResultsAndExport(1).also {
                    it.activity = act
                    it.flag = installed
                    })
            }
            1 -> {
                val act = activity
                val color = act.getColor(R.color.error)
                val glow = contourGlow(act)
                // Code 21 is the dialog's confirm action, and it only queues code 23 on
                // act.worker, so the sample files are deleted on the worker and not on the thread
                // that handles the button.
                val confirm = io.github.dorrovio.mibandoplusbridge.fly.MainActivityAction(21).also {
                    (it as io.github.dorrovio.mibandoplusbridge.fly.MainActivityAction).activity = act
                    }
                show(act, "清理语音样本？", "将删除本机保存的调试录音，设置与对话记录保持原样。", "取消", "清理", null, color, glow, confirm, null)
            }
            2 -> {
                val act = activity
                // Both URLs are checked after trimming, but the untrimmed text is what goes into
                // VoiceSettingsSave; the first check that fails shows a long toast and returns
                // before anything is queued.
                val baseUrl: String = MainActivity.textOf(act.voiceBaseUrlInput)
                if (!VoiceAssistantSettings.validHttpsUrl(baseUrl.trim())) {
                    android.widget.Toast.makeText(act, "对话接口地址必须是有效的 HTTPS URL", android.widget.Toast.LENGTH_LONG).show()
                    return
                }
                val asrUrl: String = MainActivity.textOf(act.voiceAsrUrlInput)
                if (!VoiceAssistantSettings.validHttpsUrl(asrUrl.trim())) {
                    android.widget.Toast.makeText(act, "转写接口地址必须是有效的 HTTPS URL", android.widget.Toast.LENGTH_LONG).show()
                    return
                }
                // Every input is read into a plain value here, before the hand-off, so the save
                // task gets the settings as they stood when this action ran.
                val presetId: String = act.voicePreset.id
                // The == true comparison on the nullable chain makes a missing toggle count as
                // off.
                val assistantEnabled: Boolean = act.voiceAssistantEnabled?.toggle?.isChecked == true
                val transcriptionModel: String = MainActivity.textOf(act.voiceTranscriptionModelInput)
                val chatModel: String = MainActivity.textOf(act.voiceChatModelInput)
                val systemPrompt: String = MainActivity.textOf(act.voiceSystemPromptInput)
                val apiKey: String = MainActivity.textOf(act.voiceApiKeyInput)
                val captureRaw: Boolean = act.voiceAssistantCaptureRaw?.toggle?.isChecked == true
                val asrApiKey: String = MainActivity.textOf(act.voiceAsrApiKeyInput)
                act.worker.execute(
                    VoiceSettingsSave().also {
                        it.activity = act
                        it.presetId = presetId
                        it.assistantEnabled = assistantEnabled
                        it.baseUrl = baseUrl
                        it.transcriptionModel = transcriptionModel
                        it.chatModel = chatModel
                        it.systemPrompt = systemPrompt
                        it.apiKey = apiKey
                        it.captureRaw = captureRaw
                        it.asrUrl = asrUrl
                        it.asrApiKey = asrApiKey
                        })
            }
            3 -> {
                val act = activity
                // The saved captureRaw setting decides which export choices appear, not the
                // on-screen toggle, so a toggle change that has not been saved has no effect here.
                val captureRaw: Boolean = VoiceAssistantSettings.load(act).captureRaw
                val dir: java.io.File = java.io.File(act.getNoBackupFilesDir(), "voice-samples")
                val filter: SessionLogFilter = SessionLogFilter(0)
                val summary: SessionLog.SampleSummary
                // listFiles returns null when the directory is missing or cannot be read; that
                // case and an empty listing both give a summary of 0 files and 0 bytes.
                val filtered: Array<java.io.File>? = dir.listFiles(filter)
                summary = if (filtered == null || filtered.isEmpty()) {
                    SessionLog.SampleSummary(0, 0L)
                } else {
                    var count = 0
                    var size = 0L
                    var i = 0
                    // For example, accepted entries of 1200, 0 and 800 bytes give files = 2 and
                    // bytes = 2000.
                    while (i < filtered.size) {
                        val f = filtered[i]
                        // Only non-empty regular files count as samples.
                        if (f.isFile && f.length() > 0L) {
                            count++
                            size += f.length()
                        }
                        i++
                    }
                    SessionLog.SampleSummary(count, size)
                }
                val files: Int = summary.files
                val bytes: Long = summary.bytes
                val message: java.lang.StringBuilder = java.lang.StringBuilder()
                // With capture on, the message gives the sample count and total size, or says
                // samples appear once recording starts; with capture off, it says any existing
                // samples are left out of the export.
                if (captureRaw) {
                    message.append("“保存原始语音帧”已开启，调试包将包含录音片段。\n")
                    if (files > 0) {
                        message.append("检测到 ")
                        message.append(files)
                        message.append(" 个原始语音文件，共 ")
                        message.append(MainActivity.debugSize(bytes))
                        message.append("。\n")
                    } else {
                        message.append("原始语音文件会在本次会话开始录音后生成。\n")
                    }
                } else {
                    message.append("当前导出以日志为主；包含录音片段需要先在语音设置中开启“保存原始语音帧”。\n")
                    if (files > 0) {
                        message.append("已忽略 ")
                        message.append(files)
                        message.append(" 个历史语音文件，共 ")
                        message.append(MainActivity.debugSize(bytes))
                        message.append("。\n")
                    }
                }
                // The consent warning is appended in both cases, so it is always the last line of
                // the dialog text.
                message.append("录音片段可能包含你或他人的真实说话内容，对外分享前请确认已获得本人同意。")
                if (captureRaw) {
                    val msg: String = message.toString()
                    val color: Int = act.getColor(R.color.accent)
                    val glow: Boolean = contourGlow(act)
                    // Two export choices are offered here: code 12 calls exportDebugLog(false) for
                    // logs only, and code 13 calls exportDebugLog(true) to include samples.
                    val logsOnly = io.github.dorrovio.mibandoplusbridge.fly.MainActivityAction(12).also {
                        (it as io.github.dorrovio.mibandoplusbridge.fly.MainActivityAction).activity = act
                        }
                    val withSamples = io.github.dorrovio.mibandoplusbridge.fly.MainActivityAction(13).also {
                        (it as io.github.dorrovio.mibandoplusbridge.fly.MainActivityAction).activity = act
                        }
                    show(act, "导出调试日志", msg, "取消", "仅导出日志", "包含录音片段一起导出", color, glow, logsOnly, withSamples)
                } else {
                    val msg: String = message.toString()
                    val color: Int = act.getColor(R.color.accent)
                    val glow: Boolean = contourGlow(act)
                    // With capture off there is a single export choice, code 14, which makes the
                    // same exportDebugLog(false) call as code 12.
                    val logsOnly = io.github.dorrovio.mibandoplusbridge.fly.MainActivityAction(14).also {
                        (it as io.github.dorrovio.mibandoplusbridge.fly.MainActivityAction).activity = act
                        }
                    show(act, "导出调试日志", msg, "取消", "导出日志", null, color, glow, logsOnly, null)
                    return
                }
            }
            4 -> {
                val act = activity
                act.startActivity(android.content.Intent(act, DeviceLogActivity::class.java))
            }
            5 -> {
                val act = activity
                act.startActivity(android.content.Intent(act, LabActivity::class.java))
            }
            6 -> {
                val act = activity
                // When readSleepProtectionInputs returns null, nothing is saved and no hint is
                // shown.
                val window: SleepProtectionSchedule.Window? = act.readSleepProtectionInputs()
                if (window != null) {
                    val endMinute: Int = window.endMinute
                    val startMinute: Int = window.startMinute
                    val valid: Boolean = SleepProtectionSchedule.isValid(startMinute, endMinute)
                    // An invalid window is handled the same way as a failed write: nothing is
                    // stored, and the retry hint is shown with true as its second argument.
                    val saved: Boolean = if (!valid) {
                        false
                    } else {
                        val editor: LocalPrefs.Editor = LocalPrefs.open(act, "features").edit()
                        // floorMod wraps minutes into 0..1439 even for negative values, so -30 is
                        // stored as 1410 and 1500 as 60, where % would have given -30 for the
                        // first.
                        editor.putInt("sleepProtectionStartMinute", Math.floorMod(startMinute, 24 * 60))
                        editor.putInt("sleepProtectionEndMinute", Math.floorMod(endMinute, 24 * 60))
                        // The value returned by commit becomes saved, so a failed write goes to
                        // the retry hint instead of the success path.
                        editor.commit()
                    }
                    if (!saved) {
                        act.showSleepProtectionHint("保护时段保存中断，再点一次即可。", true)
                    } else {
                        // The slider and the inputs are reset from the window's own values, not
                        // from the wrapped values written to prefs.
                        act.sleepProtectionSlider.setRange(window.startMinute, window.endMinute)
                        act.setSleepProtectionInputs(window)
                        act.showSleepProtectionHint("保护时段已保存，运行中的服务会立即使用新设置。", false)
                        act.refreshSettingsRows()
                        // A running service that has not been asked to stop is updated: the window
                        // is reloaded from prefs, wakeEvidenceCheckedAtMs is reset to 0,
                        // nextHealthAt is set to the current System.nanoTime(), and
                        // ServiceRunnable(15) is queued on the coordinator.
                        val svc: BandLiveService? = BandLiveService.instance
                        if (svc != null && !svc.stopRequested) {
                            svc.sleepProtectionWindow = SleepProtectionSchedule.load(act)
                            svc.wakeEvidenceCheckedAtMs = 0L
                            svc.nextHealthAt = System.nanoTime()
                            try {
                                val coordinator: Executor = svc.coordinator
                                // A rejected task is swallowed, so the success toast below still
                                // appears after the prefs have been saved.
                                coordinator.execute(
                                    ServiceRunnable(15).also {
                                        it.service = svc
                                        })
                            } catch (ignored: RejectedExecutionException) {
                                // Coordinator no longer accepts tasks.
                            }
                        }
                        android.widget.Toast.makeText(act, "保护时段已保存，运行中的服务会立即使用新设置。", android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            }
            7 -> run { val act = activity; act.refreshDevice(); }
            8 -> {
                val act = activity
                // Request code 1 is what the activity's permission-result callback receives for
                // this BLUETOOTH_CONNECT request.
                act.requestPermissions(arrayOf("android.permission.BLUETOOTH_CONNECT"), 1)
            }
            9 -> {
                val act: Activity = activity
                // A fixed list of vendor startup-management screens is tried in order, and the
                // first startActivity call that does not throw ends the action.
                val candidates: Iterator<Array<String>> = java.util.Arrays.asList(
                    arrayOf("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                    arrayOf("com.oplus.safecenter", "com.oplus.safecenter.permission.startup.StartupAppListActivity"),
                    arrayOf("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
                    arrayOf("com.oplus.battery", "com.oplus.battery.startupapp.StartupAppListActivity")
                ).iterator()
                while (candidates.hasNext()) {
                    val candidate: Array<String> = candidates.next()
                    val intent: Intent = Intent()
                    intent.setClassName(candidate[0], candidate[1])
                    // ActivityNotFoundException and SecurityException both extend
                    // RuntimeException, so either one moves on to the next candidate.
                    try {
                        act.startActivity(intent)
                        return
                    } catch (e: RuntimeException) {
                        // Try the next vendor screen.
                    }
                }
                try {
                    // When no candidate opens, the app's standard details page in system settings
                    // is tried; if that also throws, a toast tells the user where to manage
                    // auto-start by hand.
                    val fallback: Intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + act.packageName))
                    act.startActivity(fallback)
                } catch (e2: RuntimeException) {
                    android.widget.Toast.makeText(act, "在系统设置 → 应用 → 自启动中管理", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
            10 -> run { val act = activity; act.refreshDevice(); }
            11 -> run { val act = activity; act.refreshSettingsRows(); }
            12 -> run { val act = activity; act.exportDebugLog(false); }
            13 -> run { val act = activity; act.exportDebugLog(true); }
            14 -> run { val act = activity; act.exportDebugLog(false); }
            15 -> run { val act = activity; act.refreshPermissionRows(); }
            16 -> run { val act = activity; act.changeOwnership(4, false); }
            17 -> run { val act = activity; act.changeOwnership(3, false); }
            18 -> run { val act = activity; act.refreshVoiceHistory(); }
            19 -> {
                val act = activity
                val color: Int = act.getColor(R.color.error)
                val glow: Boolean = contourGlow(act)
                val confirm = io.github.dorrovio.mibandoplusbridge.fly.MainActivityAction(22).also {
                    (it as io.github.dorrovio.mibandoplusbridge.fly.MainActivityAction).activity = act
                    }
                show(act, "清空对话记录？", "将删除桥接保存的本机文字问答；手环设置与健康数据保持原样。", "取消", "清空", null, color, glow, confirm, null)
            }
            20 -> run { val act = activity; act.refreshTools(); }
            21 -> {
                val act = activity
                val worker: Executor = act.worker
                val clearSamples = io.github.dorrovio.mibandoplusbridge.fly.MainActivityAction(23).also {
                    (it as io.github.dorrovio.mibandoplusbridge.fly.MainActivityAction).activity = act
                    }
                worker.execute(clearSamples)
            }
            22 -> {
                val act = activity
                // The application context is used to find the directory, with the activity as the
                // fallback when it is null.
                val context: android.content.Context = act.getApplicationContext() ?: act
                val file: java.io.File = java.io.File(context.getNoBackupFilesDir(), "voice-conversations.json")
                // Holding AivsStreamParser.LOCK keeps this delete from interleaving with any other
                // code that synchronizes on that same lock.
                val lock: Any = AivsStreamParser.LOCK
                var ok: Boolean
                synchronized(lock) {
                    val path = file.getPath()
                    val tmp = java.io.File(path + ".tmp")
                    var deleted = true
                    // A leftover .tmp sibling is removed and the result of that delete is ignored;
                    // only the main file decides ok, and a file that does not exist counts as
                    // success.
                    tmp.delete()
                    if (file.exists()) {
                        if (!file.delete()) deleted = false
                    }
                    ok = deleted
                }
                // The history view is refreshed whether or not the delete succeeded, and the toast
                // then reports which outcome happened.
                act.refreshVoiceHistory()
                android.widget.Toast.makeText(act, if (ok) "对话记录已清空" else "记录清理中断，请稍后再试", android.widget.Toast.LENGTH_SHORT).show()
            }
            23 -> {
                val act = activity
                // This is code 23, which code 21 queues on act.worker; the number of cleared files
                // goes to act.main as the value of MainActivityValueAction(2).
                val clearedFiles: Int = VoiceText.clear(java.io.File(act.getNoBackupFilesDir(), "voice-samples"))
                act.main.post(MainActivityValueAction(2).also {
                    it.activity = act
                    it.value = clearedFiles
                    })
            }
            24 -> {
                val act = activity
                // The probe result is posted to the main thread as the flag of
                // CheckResultsAndExport(0).
                OwnershipController(act)
                val rootOk: Boolean = OwnershipController.probeRoot()
                act.main.post(CheckResultsAndExport(0).also {
                    it.activity = act
                    it.flag = rootOk
                    })
            }
            25 -> {
                val act: Activity = activity
                // isDestroyed keeps the toast from being shown on an activity that has already
                // been torn down by the time this action runs.
                if (!act.isDestroyed()) {
                    android.widget.Toast.makeText(act, "调试日志生成中断，稍后再试一次", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
            else -> {
                val act: MainActivity = activity
                // Reconciliation happens only while the activity is unlocked; otherwise it returns
                // without posting any status.
                if (!act.isUnlocked()) return
                val owner = OwnershipController(act)
                val repo = BandStateRepository(act)
                // message stays empty when registration and ownership agree, and that empty string
                // is still posted.
                var message = ""
                try {
                    val registered = repo.isRegistered()
                    val nativeReady = owner.nativeReady()
                    // For an unregistered band, the live service is stopped and every diagnostic
                    // socket must close before repo.disconnected() runs; if a socket stays open,
                    // the Failure skips disconnected and goes to the catch.
                    if (!registered) {
                        BandLiveService.stop(act)
                        if (!SppDiagnosticClient.stopAllAndWait()) {
                            throw OwnershipController.Failure("DIAGNOSTIC_SOCKET_STILL_ACTIVE")
                        }
                        repo.disconnected()
                    }
                    // The service starts only when registration, owner.nativeReady() and Bluetooth
                    // permission all hold, and registered is the same value read before the stop
                    // step.
                    if (registered && nativeReady && act.hasBluetoothPermission()) {
                        BandLiveService.start(act)
                    }
                    if (!registered && act.needsOfficialRestore()) {
                        message = "小米运动健康仍在暂停。可以添加设备，或在「绑定与设备信息」中恢复。"
                    } else if (registered && "NATIVE" != owner.state.getString("mode", "OFFICIAL")) {
                        message = "当前由小米运动健康管理，点「同步剩余项目」重新接管。"
                    }
                } catch (ignored: Exception) {
                    // The catch reads isRegistered again, so the message reflects the registration
                    // state after any partial work done above.
                    message = if (repo.isRegistered()) {
                        "设备登记已保留。点「同步剩余项目」再连接一次，或恢复官方管理。"
                    } else {
                        "点「恢复小米运动健康」再试一次。"
                    }
                }
                act.main.post(ReconcileStatusUpdate(1).also {
                    it.activity = act
                    it.message = message
                    })
            }
        }
    }

}
