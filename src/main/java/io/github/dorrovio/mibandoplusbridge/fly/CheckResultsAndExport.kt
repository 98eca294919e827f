package io.github.dorrovio.mibandoplusbridge.fly

import android.content.Intent
import androidx.core.content.FileProvider
import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds
import java.lang.invoke.VarHandle

/**
 * flag's meaning depends on classId. In 0 it means root granted, in 1 host supported, and in the
 * others whether the export is redacted.
 */
class CheckResultsAndExport(val classId: Byte) : Runnable {
    lateinit var activity: MainActivity
    var flag: Boolean = false

    override fun run() {
        when (classId) {
            0.toByte() -> {
                val app = activity
                val ready = flag
                // Results are posted here later, so they are ignored once the activity is
                // destroyed.
                if (!app.isDestroyed) {
                    app.probingRoot = false
                    app.rootGranted = ready
                    if (ready) {
                        app.showStatus("")
                    } else {
                        app.showStatus(setupHint(1))
                    }
                    app.updateControls()
                    app.refreshDevice()
                    // Initialisation continues only after root is confirmed.
                    if (ready) app.continueInit()
                }
            }
            1.toByte() -> {
                val app = activity
                val capable = flag
                if (!app.isDestroyed) {
                    app.hostSupported = capable
                    // The capture window needs both host support and root.
                    app.openWindow?.isEnabled = capable && app.rootGranted
                    app.debugStatus?.text = if (app.hostSupported) {
                        "小米运动健康已安装，可以采集连接参数或协议消息。"
                    } else {
                        "安装小米运动健康并配对手环后，即可使用采集工具。"
                    }
                    app.refreshBindingStatus()
                    // Status is requested only when the host app is present.
                    if (capable) app.action("status", null, app.bindingStatus)
                }
            }
            else -> {
                val app = activity
                val redact = flag
                val mainHandler = app.main
                // Any failure while exporting or building the share intent posts the error
                // runnable instead.
                try {
                    val uri = FileProvider.getUriForFile(app, "io.github.dorrovio.mibandoplusbridge.fly.files", MacIds.export(app, redact))
                    val intent = Intent(Intent.ACTION_SEND).setType("application/zip")
                    intent.putExtra(Intent.EXTRA_STREAM, uri)
                    intent.putExtra(Intent.EXTRA_SUBJECT, "米系穿戴桥接·飞跃版调试日志")
                    // Lets the receiving app read the FileProvider URI without storage permission.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // A copy limited to one package. Both intents go to the UI runnable, which
                    // picks one.
                    val qq = Intent(intent).setPackage("com.tencent.mobileqq")
                    val ui = ResultShareTask(5)
                    ui.`f$0` = app
                    ui.`f$1` = qq
                    ui.`f$2` = intent
                    VarHandle.storeStoreFence()
                    mainHandler.post(ui)
                } catch (e: Exception) {
                    val fail = MainActivityAction(25)
                    fail.activity = app
                    VarHandle.storeStoreFence()
                    mainHandler.post(fail)
                }
                }
            }
        }

}
