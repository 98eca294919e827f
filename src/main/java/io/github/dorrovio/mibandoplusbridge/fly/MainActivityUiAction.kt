/*
 * Runs one main-screen action, chosen by the classId given at construction, against the
 * MainActivity assigned to activity. Most branches do one of three things: call a MainActivity
 * method, start an activity or system settings screen, or open a secondary page through
 * showSecondaryPage. Secondary pages get a MainActivityAction, whose activity is set before it is
 * handed over. Several branches first read activity flags such as hostSupported, rootGranted,
 * changingOwnership, probingRoot or manualSyncAwaitingCompletion to decide whether to act and
 * which step to take. Nothing is kept between runs except the two fields.
 */
package io.github.dorrovio.mibandoplusbridge.fly

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.github.dorrovio.mibandoplusbridge.fly.data.BandStateRepository
import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs
import io.github.dorrovio.mibandoplusbridge.fly.notify.SleepProtectionSchedule
import io.github.dorrovio.mibandoplusbridge.fly.ui.OnboardingActivity
import io.github.dorrovio.mibandoplusbridge.fly.ui.SleepWindowSlider

/** Runs one of the [MainActivity] UI actions, selected by [classId]. */
class MainActivityUiAction(val classId: Byte) : Runnable {
    /**
     * Must be assigned before run() is called, or the lateinit read throws.
     */
    lateinit var activity: MainActivity

    override fun run() {
        val mainActivity = activity
        // Any classId not listed below falls through to the else branch and opens Mi Health with
        // no status view.
        when (classId.toInt()) {
            0 -> {
                // Sends the "status" action with no extras. bindingStatus is passed as the third
                // argument, the same view used by the openWindow and closeWindow actions in cases
                // 6 and 9.
                mainActivity.action("status", null, mainActivity.bindingStatus)
            }
            // The target is named by a string, so renaming or moving that activity is not caught
            // at compile time.
            1 -> {
                mainActivity.startActivity(Intent().setClassName(mainActivity, "io.github.dorrovio.mibandoplusbridge.fly.integration.BandDetailsActivity"))
            }
            2 -> {
                mainActivity.startActivity(Intent(mainActivity, WeatherActivity::class.java))
            }
            3 -> {
                mainActivity.loadVoiceAssistantControls()
                mainActivity.refreshVoiceHistory()
                // The helper gets its activity before it is passed on, so it is complete by the
                // time showSecondaryPage stores or runs it.
                val lambda = MainActivityAction(20)
                lambda.activity = mainActivity
                // The controls and history are loaded before the page is shown, so the page opens
                // with current data.
                mainActivity.showSecondaryPage(mainActivity.voiceAssistantPage, "语音助手", lambda)
            }
            4 -> {
                val lambda = MainActivityAction(16)
                lambda.activity = mainActivity
                // Cases 4 and 5 build the same kind of confirm dialog. They differ only in text,
                // colour (accent here, error there) and the action code passed after contourGlow
                // (16 here, 17 there).
                mainActivity.show("恢复小米运动健康？", "桥接会断开连接，把手环交还小米运动健康。绑定和健康历史都会保留。", "取消", "恢复", null, mainActivity.getColor(R.color.accent), contourGlow(mainActivity), lambda, null)
            }
            5 -> {
                val lambda = MainActivityAction(17)
                lambda.activity = mainActivity
                mainActivity.show("从健康移除这只手环？", "桥接会断开连接，把手环交还小米运动健康。健康历史和加密绑定都会保留，之后可随时重新添加。", "取消", "移除", null, mainActivity.getColor(R.color.error), contourGlow(mainActivity), lambda, null)
            }
            6 -> {
                // When the host is not supported, this case does nothing at all, not even a
                // prompt.
                if (mainActivity.hostSupported) {
                    // openWindow needs a device address, so a blank selection only shows a prompt
                    // and sends nothing.
                    if (mainActivity.selectedAddress.isBlank()) {
                        mainActivity.bindingStatus.setText("先在上方选择一只已配对设备。")
                    } else {
                        val bundle = Bundle()
                        bundle.putString("address", mainActivity.selectedAddress)
                        // The selected address travels in the bundle under the key "address".
                        mainActivity.action("openWindow", bundle, mainActivity.bindingStatus)
                    }
                }
            }
            7 -> {
                // Only ends the waiting feedback. The message tells the user the connection keeps
                // going in the background.
                if (mainActivity.manualSyncAwaitingCompletion) {
                    // Feedback is ended first, then the status text is shown. This happens only
                    // while a manual sync is still awaited; otherwise the tap is ignored.
                    mainActivity.finishManualSyncFeedback()
                    mainActivity.showStatus("连接仍在进行，稍后可在设备页查看同步结果。")
                }
            }
            8 -> {
                mainActivity.startBindingImport()
            }
            9 -> {
                // Counterpart of the openWindow action in case 6, but sent without an address and
                // without checking hostSupported.
                mainActivity.action("closeWindow", null, mainActivity.bindingStatus)
            }
            10 -> {
                // Unlike the else branch, which passes null, this launch reports into
                // bindingStatus.
                mainActivity.launchMiHealth(mainActivity.bindingStatus)
            }
            11 -> {
                // Pages share their back actions: cases 11 and 12 pass MainActivityAction(11),
                // case 13 passes 15, and cases 14 and 15 pass 10.
                val lambda = MainActivityAction(11)
                lambda.activity = mainActivity
                mainActivity.showSecondaryPage(mainActivity.appearancePage, "主题与布局", lambda)
            }
            12 -> {
                // The stored window is loaded on every open, so the page shows the saved range
                // rather than any unsaved slider position.
                val window = SleepProtectionSchedule.load(mainActivity)
                val slider: SleepWindowSlider? = mainActivity.sleepProtectionSlider
                // The slider and hint are filled only when the slider exists, but the page is
                // opened either way.
                if (slider != null) {
                    // The range is set first, then the inputs and the hint are filled from the
                    // same window. This keeps all three in agreement when the page opens.
                    slider.setRange(window.startMinute, window.endMinute)
                    mainActivity.setSleepProtectionInputs(window)
                    mainActivity.showSleepProtectionHint(sleepProtectionDuration(window), false)
                }
                val lambda = MainActivityAction(11)
                lambda.activity = mainActivity
                mainActivity.showSecondaryPage(mainActivity.sleepProtectionPage, "睡眠保护时段", lambda)
            }
            13 -> {
                // The permission rows are refreshed just before display, because grants can change
                // while the page is closed.
                mainActivity.refreshPermissionRows()
                val lambda = MainActivityAction(15)
                lambda.activity = mainActivity
                mainActivity.showSecondaryPage(mainActivity.permissionsPage, "权限与后台", lambda)
            }
            14 -> {
                // Binding status and the bonded device list are both refreshed before the page
                // opens.
                mainActivity.refreshBindingStatus()
                mainActivity.refreshBonded()
                val lambda = MainActivityAction(10)
                lambda.activity = mainActivity
                mainActivity.showSecondaryPage(mainActivity.bindingPage, "绑定与设备信息", lambda)
            }
            15 -> {
                val textView = mainActivity.debugStatus
                if (textView != null) {
                    // If debugStatus is null, no text is set, but the page is still opened below.
                    textView.setText(if (mainActivity.hostSupported) "小米运动健康已安装，可以采集连接参数或协议消息。" else "安装小米运动健康并配对手环后，即可使用采集工具。")
                }
                val lambda = MainActivityAction(10)
                lambda.activity = mainActivity
                mainActivity.showSecondaryPage(mainActivity.debugPage, "调试与日志", lambda)
            }
            16 -> {
                mainActivity.showSetupGuide()
            }
            17 -> {
                val intent = Intent(mainActivity, OnboardingActivity::class.java)
                intent.putExtra("io.github.dorrovio.mibandoplusbridge.fly.extra.ONBOARDING_REPLAY", true)
                // The replay extra set to true starts onboarding as a replay rather than a first
                // run.
                mainActivity.startActivity(intent)
            }
            18 -> {
                // This is the only page opened with a null third argument.
                mainActivity.showSecondaryPage(mainActivity.aboutPage, "关于", null)
            }
            19 -> {
                // A VIEW intent for a web address. When no app can open it, the
                // ActivityNotFoundException is caught and a short toast asks the user to install a
                // suitable app.
                val intent = Intent("android.intent.action.VIEW", Uri.parse("https://t.me/example_channel"))
                try {
                    mainActivity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(mainActivity, "请先安装浏览器或 Telegram，再点一次。", Toast.LENGTH_SHORT).show()
                }
            }
            20 -> {
                // Request code 1 identifies this request in the permission-result callback.
                mainActivity.pendingPermission = 0
                mainActivity.requestPermissions(arrayOf("android.permission.BLUETOOTH_CONNECT"), 1)
            }
            21 -> {
                // Opens the per-app notification settings for this package. On any
                // RuntimeException it falls back to the app details screen; that fallback has no
                // catch of its own.
                val intent = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                intent.putExtra("android.provider.extra.APP_PACKAGE", mainActivity.packageName)
                try {
                    mainActivity.startActivity(intent)
                } catch (e: RuntimeException) {
                    mainActivity.startActivity(Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + mainActivity.packageName)))
                }
            }
            22 -> {
                val intent = Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS")
                // Targets the detail screen at that notification listener. If the screen is
                // unavailable, the general listener list is tried, then a text hint.
                intent.putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME", "com.heytap.health/com.heytap.health.watch.commonnotification.HeytapNotificationListenerService")
                try {
                    mainActivity.startActivity(intent)
                } catch (e: RuntimeException) {
                    try {
                        mainActivity.startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
                    } catch (e1: RuntimeException) {
                        mainActivity.showStatus("在系统设置 → 通知 → 通知使用权中找到 OPPO 健康。")
                    }
                }
            }
            23 -> {
                // The flag is written to the "notices" store with apply(), so the write finishes
                // asynchronously while the notice is hidden at once.
                val editor = LocalPrefs.open(mainActivity, "notices").edit()
                // Stored so the dismissal survives restarts.
                editor.putBoolean("upstreamDuplicateDismissed", true)
                editor.apply()
                // GONE, so the notice takes no layout space.
                mainActivity.upstreamNotice.setVisibility(View.GONE)
            }
            24 -> {
                // Passes the fixed values 2 and true; MainActivityValueAction case 0 calls the
                // same method with a caller-set value and false.
                mainActivity.changeOwnership(2, true)
            }
            25 -> {
                // Taps are ignored while an ownership change, root probe or manual sync is in
                // progress.
                if (!mainActivity.changingOwnership && !mainActivity.probingRoot && !mainActivity.manualSyncAwaitingCompletion) {
                    // Checked in this order: registration first, then root, and only then
                    // requestNative(2).
                    if (!BandStateRepository(mainActivity).isRegistered()) {
                        // Setup page for an unregistered band; its back action is
                        // MainActivityAction(7).
                        val lambda = MainActivityAction(7)
                        lambda.activity = mainActivity
                        mainActivity.showSecondaryPage(mainActivity.setupPage, "首次设置", lambda)
                    } else if (!mainActivity.rootGranted) {
                        mainActivity.requestRoot()
                    } else {
                        mainActivity.requestNative(2)
                    }
                }
            }
            26 -> {
                try {
                    mainActivity.startActivity(Intent("android.settings.BLUETOOTH_SETTINGS"))
                } catch (e: RuntimeException) {
                    // Without a Bluetooth settings screen, the setup guide is shown instead.
                    mainActivity.showSetupGuide()
                }
            }
            27 -> {
                // Unlike case 25, this guard does not check manualSyncAwaitingCompletion.
                if (!mainActivity.changingOwnership && !mainActivity.probingRoot) {
                    // Selects the action from the current progress step. Ordinals 0 to 4 are
                    // handled, and any other ordinal does nothing.
                    val ordinal = mainActivity.readProgress().current() - 1
                    if (ordinal == 0) {
                        mainActivity.requestRoot()
                    } else if (ordinal == 1) {
                        mainActivity.startBindingImport()
                    } else if (ordinal == 2) {
                        if (!mainActivity.changingOwnership) {
                            // The capture checks run in order: root, then device unlocked, then
                            // host installed, then whether an official restore is needed. Only
                            // when all pass is the start dialog shown.
                            if (!mainActivity.rootGranted) {
                                mainActivity.requestRoot()
                            } else if (!mainActivity.isUnlocked()) {
                                mainActivity.showStatus("解锁手机后再采集连接参数。")
                            } else if (!mainActivity.hostSupported) {
                                mainActivity.showStatus("安装小米运动健康并配对手环后，即可采集连接参数。")
                            } else if (mainActivity.needsOfficialRestore()) {
                                val materialAlertDialogBuilder = MaterialAlertDialogBuilder(mainActivity)
                                materialAlertDialogBuilder.setTitle("先恢复官方管理")
                                materialAlertDialogBuilder.setMessage("采集连接参数时要用到小米运动健康。先恢复官方管理，随后会打开采集窗口。")
                                materialAlertDialogBuilder.setNegativeButton("取消", null)
                                // CaptureConfirmClick(1) handles the restore-first confirmation,
                                // and CaptureConfirmClick(2) below handles the direct start.
                                val lambda = CaptureConfirmClick(1)
                                lambda.activity = mainActivity
                                materialAlertDialogBuilder.setPositiveButton("恢复", lambda)
                                materialAlertDialogBuilder.show()
                            } else {
                                val materialAlertDialogBuilder2 = MaterialAlertDialogBuilder(mainActivity)
                                materialAlertDialogBuilder2.setTitle("采集连接参数？")
                                materialAlertDialogBuilder2.setMessage("将开启 120 秒采集窗口，随后打开小米运动健康。点开这只手环，让它重新连上。")
                                materialAlertDialogBuilder2.setNegativeButton("取消", null)
                                val lambda = CaptureConfirmClick(2)
                                lambda.activity = mainActivity
                                materialAlertDialogBuilder2.setPositiveButton("开始采集", lambda)
                                materialAlertDialogBuilder2.show()
                            }
                        }
                    } else if (ordinal == 3) {
                        // Step 3 calls requestNative(1); step 4 calls requestNative(2), the same
                        // call case 25 ends with.
                        mainActivity.requestNative(1)
                    } else if (ordinal == 4) {
                        mainActivity.requestNative(2)
                    }
                }
            }
            28 -> {
                // This returns null when that package is not installed or has no launch activity.
                val launchIntentForPackage = mainActivity.packageManager.getLaunchIntentForPackage("me.weishu.kernelsu")
                if (launchIntentForPackage == null) {
                    mainActivity.showStatus("安装 Root 管理器后，为本应用打开超级用户。")
                } else {
                    mainActivity.startActivity(launchIntentForPackage)
                }
            }
            else -> {
                // Also used for classId 29 and any other unlisted value.
                mainActivity.launchMiHealth(null)
            }
        }
    }
}
