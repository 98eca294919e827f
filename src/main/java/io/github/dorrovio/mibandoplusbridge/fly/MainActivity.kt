/*
 * Builds a three-tab main screen and several secondary pages from BridgeScreen helpers, wires
 * their rows to numbered action objects, and keeps the device card, setup progress and setting
 * toggles in step with providers and stored preferences. Blocking work such as ownership changes,
 * binding import, credential calls, the root probe and the reconcile runs on one worker thread,
 * and results come back to the UI through main.post. Content observers and a non-exported
 * broadcast receiver are registered in onCreate and removed in onDestroy, which also shuts the
 * worker down. Manual sync is guarded by manualSyncAwaitingCompletion plus a 90-second timeout
 * runnable. At most one secondary page covers the tabs at a time, and back handling is enabled
 * only while one is open.
 */
package io.github.dorrovio.mibandoplusbridge.fly

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.UserManager
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.hchen.himiuix.widget.MiuixTextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.ralbevio.coui.host.CouiConfirmDialog
import com.ralbevio.coui.host.CouiMenuRowView
import com.ralbevio.coui.host.CouiTabBarView
import io.github.dorrovio.mibandoplusbridge.fly.data.BandStateRepository
import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs
import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds
import io.github.dorrovio.mibandoplusbridge.fly.data.MiFitnessDatabase
import io.github.dorrovio.mibandoplusbridge.fly.integration.CredentialProvider
import io.github.dorrovio.mibandoplusbridge.fly.integration.DeviceCardProvider
import io.github.dorrovio.mibandoplusbridge.fly.notify.SleepMusic
import io.github.dorrovio.mibandoplusbridge.fly.notify.SleepProtectionSchedule
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService
import io.github.dorrovio.mibandoplusbridge.fly.service.OwnershipController
import io.github.dorrovio.mibandoplusbridge.fly.ui.BridgeScreen
import io.github.dorrovio.mibandoplusbridge.fly.ui.BridgeScreen.ToggleRow
import io.github.dorrovio.mibandoplusbridge.fly.ui.`BridgeScreen$Tone`
import io.github.dorrovio.mibandoplusbridge.fly.ui.OnboardingActivity
import io.github.dorrovio.mibandoplusbridge.fly.ui.SetupProgress
import io.github.dorrovio.mibandoplusbridge.fly.ui.SleepWindowSlider
import io.github.dorrovio.mibandoplusbridge.fly.voice.VoiceAssistantPreset
import io.github.dorrovio.mibandoplusbridge.fly.voice.VoiceAssistantSettings
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The main screen: device, tools and settings tabs under a top bar, the bar's right action a manual
 * sync, and the secondary pages the rows open. The tile opens it when the band link may not run.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Main-thread handler. Worker results are posted here, and expireRefresh and syncTimeout are
     * scheduled on it so removeCallbacks can find them by identity.
     */
    val main = Handler(Looper.getMainLooper())

    /** The single worker that runs the screen's blocking actions. */
    val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Held as a single instance so that the removeCallbacks call in onDestroy matches any pending
     * post of it.
     */
    val expireRefresh = MainActivityUiAction(0).also { it.activity = this }
    /**
     * Posted 90 000 ms after an accepted manual sync. finishManualSyncFeedback and onDestroy
     * remove it, so it runs only if neither happened first.
     */
    private val syncTimeout = MainActivityUiAction(7).also { it.activity = this }

    /**
     * The attached root screen. The pages below are detached BridgeScreens created in buildPages.
     * Their scroll views are moved into this screen's root only while shown.
     */
    lateinit var screen: BridgeScreen
    lateinit var setupPage: BridgeScreen
    lateinit var bindingPage: BridgeScreen
    lateinit var permissionsPage: BridgeScreen
    lateinit var appearancePage: BridgeScreen
    lateinit var sleepProtectionPage: BridgeScreen
    lateinit var debugPage: BridgeScreen
    lateinit var aboutPage: BridgeScreen
    lateinit var voiceAssistantPage: BridgeScreen
    /**
     * Maps a tab id to its LinearLayout inside screen.column. Every group stays in the column, and
     * showTab only flips their visibility.
     */
    private val tabPages = HashMap<Int, View>()
    /**
     * The page currently covering the tabs, or null when none is open.
     */
    private var secondary: BridgeScreen? = null
    /**
     * Runs once when the current secondary page closes, then is cleared.
     */
    private var secondaryBack: Runnable? = null
    /**
     * Starts disabled, so system back behaves as usual when no secondary page is open.
     * showSecondaryPage enables it and closeSecondaryPage disables it again.
     */
    private val back = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = closeSecondaryPage()
    }

    lateinit var deviceName: TextView
    lateinit var deviceChip: MiuixTextView
    lateinit var deviceDetail: TextView
    lateinit var statusText: TextView
    lateinit var upstreamNotice: View
    lateinit var setupStatus: TextView
    lateinit var bindingStatus: TextView
    lateinit var bondedList: ViewGroup
    lateinit var permissionStatus: TextView
    lateinit var sleepProtectionSlider: SleepWindowSlider
    lateinit var sleepStartInput: EditText
    lateinit var sleepEndInput: EditText
    lateinit var sleepProtectionHint: TextView
    var debugStatus: TextView? = null
    var openWindow: View? = null
    var voiceRow: TextView? = null
    var syncActionRow: ToggleRow? = null
    var contourGlowRow: ToggleRow? = null
    var gpsRelayRow: ToggleRow? = null
    var sleepPauseRow: ToggleRow? = null

    /**
     * Default preset until loadVoiceAssistantControls replaces it with the stored one.
     */
    var voicePreset: VoiceAssistantPreset = VoiceAssistantPreset.OPENAI
    var voiceProviderRow: CouiMenuRowView? = null
    var voiceAssistantEnabled: ToggleRow? = null
    var voiceAssistantCaptureRaw: ToggleRow? = null
    var voiceBaseUrlInput: EditText? = null
    var voiceAsrUrlInput: EditText? = null
    var voiceTranscriptionModelInput: EditText? = null
    var voiceChatModelInput: EditText? = null
    var voiceSystemPromptInput: EditText? = null
    var voiceApiKeyInput: EditText? = null
    var voiceAsrApiKeyInput: EditText? = null
    var voiceHistoryList: ViewGroup? = null
    var voiceHistorySummary: TextView? = null
    /**
     * refreshVoiceHistory increments this and hands the new number to the loader task, so each
     * load carries a distinct, increasing id.
     */
    var voiceHistoryRequest: Int = 0

    /**
     * hostSupported and rootGranted together, with changingOwnership clear, enable the
     * capture-window row in updateControls.
     */
    var hostSupported = false
    var rootGranted = false
    /**
     * Set while a root probe is queued, so repeated requestRoot calls do not queue duplicates.
     */
    var probingRoot = false
    var changingOwnership = false
    /**
     * -1 means no permission request is pending. It is reset when a result for request code 1
     * arrives.
     */
    var pendingPermission = -1
    /**
     * A result for request code 3 turns the GPS relay on only while this is true.
     */
    var pendingGpsRelayEnable = false
    /**
     * Empty means no paired device is picked. refreshBonded prefixes a check mark to the row whose
     * address equals this.
     */
    var selectedAddress = ""
    var manualSyncAwaitingCompletion = false
    /**
     * The UUID passed to BandLiveService.requestSync for the manual sync in progress.
     */
    var manualSyncRequestId: String? = null

    /**
     * Index 0 watches DeviceCardProvider and index 1 watches CredentialProvider. onCreate relies
     * on this order when registering them.
     */
    private val observers = ArrayList<MainActivityContentObserver>()
    private var receiver: MainActivityReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        screen = BridgeScreen.attach(this, "米系穿戴桥接")
        onBackPressedDispatcher.addCallback(this, back)
        // Pages are built before the tabs and before the refreshSettingsRows call at the end of
        // onCreate, because that refresh reads the toggle rows both builders create.
        buildPages()
        buildTabs()
        val tabBar = CouiTabBarView(this, null)
        tabBar.backdropSource = screen.scroll
        tabBar.setMenu()
        tabBar.setRightAction(getColor(R.color.accent))
        // The sync button's visibility comes from the appearance store's syncActionVisible key. A
        // missing key counts as visible.
        tabBar.setRightActionVisible(LocalPrefs.open(this, "appearance").json.optBoolean("syncActionVisible", true))
        tabBar.setContourGlowEnabled(contourGlow(this))
        screen.topBar?.setContourGlowEnabled(contourGlow(this))
        tabBar.setOnRightActionClickListener { startManualSync() }
        tabBar.setOnTabSelectedListener { showTab(it) }
        (screen.scroll.parent as ViewGroup).addView(tabBar, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(120), Gravity.BOTTOM))
        // Stored on screen so that secondary pages can hide and restore the bar and
        // startManualSync can spin its right action.
        screen.tabBar = tabBar
        // The bottom padding of 136dp exceeds the bar's 120dp height, so the column's last row can
        // scroll clear of the overlaid bar.
        screen.column.setPadding(screen.column.paddingLeft, screen.column.paddingTop, screen.column.paddingRight, dp(136))
        // Applies the bar's initial selection. For the tools or settings tab this also runs that
        // tab's refresh.
        showTab(tabBar.getSelectedId())
        // Both observers get the main handler, so their change callbacks run on the main thread.
        observers.add(MainActivityContentObserver(this, main, 0))
        observers.add(MainActivityContentObserver(this, main, 1))
        // notifyForDescendants is true, so changes to any URI under each provider's URI also reach
        // the observer.
        contentResolver.registerContentObserver(DeviceCardProvider.URI, true, observers[0])
        contentResolver.registerContentObserver(CredentialProvider.URI, true, observers[1])
        val filter = IntentFilter()
        filter.addAction(BandLiveService.SYNC_ROUND_STARTED)
        filter.addAction(BandLiveService.SYNC_COMPLETED)
        filter.addAction(BandLiveService.SYNC_FAILED)
        receiver = MainActivityReceiver(this, 0)
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching the receiver. Only
        // the three BandLiveService sync actions are matched.
        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        refreshSettingsRows()
        refreshDevice()
        // Queued before requestRoot's probe, so on the single worker it runs first.
        worker.execute(MainActivityAction(0).also { it.activity = this })
        requestRoot()
        // The app's first start, until the onboarding is finished once.
        if (savedInstanceState == null && !OnboardingActivity.finished(this)) startActivity(Intent(this, OnboardingActivity::class.java))
    }

    override fun onDestroy() {
        // Undoes each registration made in onCreate, in the same pairing of observers and
        // receiver.
        observers.forEach { contentResolver.unregisterContentObserver(it) }
        receiver?.let { unregisterReceiver(it) }
        // Drops pending timers so they cannot run against a destroyed activity.
        main.removeCallbacks(expireRefresh)
        main.removeCallbacks(syncTimeout)
        // shutdown lets already-queued tasks finish but rejects new ones. This is why continueInit
        // checks isShutdown, and why startBindingImport's posted block checks isDestroyed.
        worker.shutdown()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked. An empty array, as when the request is cancelled,
        // counts as denied.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        // Code 3 is acted on only if a GPS relay enable was pending. The flag is cleared first, so
        // a repeated result does nothing.
        if (requestCode == 3 && pendingGpsRelayEnable) {
            pendingGpsRelayEnable = false
            if (granted) {
                BandLiveService.ensureProcess(this)
                BandLiveService.setGpsRelayEnabled(this, true)
                showStatus("GPS 中继已开启，手表运动会使用手机定位。")
            } else {
                showStatus("没有定位权限，GPS 中继保持关闭。")
            }
            refreshSettingsRows()
        } else if (requestCode == 1) {
            pendingPermission = -1
            refreshPermissionRows()
            if (granted) continueInit()
        }
    }

    private fun buildTabs() {
        val device = tab(R.id.tab_device)
        val card = screen.card(device)
        deviceName = screen.title(card, "")
        deviceChip = screen.chip(card, "")
        deviceDetail = screen.caption(card, "")
        statusText = screen.bodyText(device, "")
        // Hidden until showStatus receives non-empty text.
        statusText.visibility = View.GONE
        val notice = screen.card(device)
        screen.bodyText(notice, "桥接已接管手环连接，请勿在小米运动健康里同时连接这只手环。")
        screen.action(notice, "知道了", lambda0(23), 2)
        upstreamNotice = notice
        // Once the dismissal flag is stored in the notices store, the notice is never shown again.
        if (LocalPrefs.open(this, "notices").json.optBoolean("upstreamDuplicateDismissed", false)) notice.visibility = View.GONE
        val setup = screen.card(device)
        screen.title(setup, "首次设置")
        setupStatus = screen.caption(setup, "")
        screen.action(setup, "继续设置", lambda0(27), 1)
        screen.action(device, "同步剩余项目", lambda0(25), 1)
        screen.action(device, "打开小米运动健康", lambda0(29), 2)

        val tools = tab(R.id.tab_tools)
        val toolCard = screen.card(tools)
        voiceRow = screen.action(toolCard, "语音助手", lambda0(3), 2)
        screen.action(toolCard, "天气", lambda0(2), 2)
        screen.action(toolCard, "手环详情", lambda0(1), 2)
        screen.action(toolCard, "设备日志", action(4), 2)
        screen.action(toolCard, "实验室", action(5), 2)
        screen.action(toolCard, "调试与日志", lambda0(15), 2)

        val settings = tab(R.id.tab_settings)
        val settingsCard = screen.card(settings)
        // Created with an empty Runnable, then given a SettingsRowClick(0) that targets the
        // activity as its click listener instead.
        val setupRow = screen.action(settingsCard, "首次设置", Runnable {}, 2)
        setupRow.setOnClickListener(SettingsRowClick(0).also { it.target = this })
        screen.action(settingsCard, "绑定与设备信息", lambda0(14), 2)
        screen.action(settingsCard, "权限与后台", lambda0(13), 2)
        screen.action(settingsCard, "主题与布局", lambda0(11), 2)
        screen.action(settingsCard, "睡眠保护时段", lambda0(12), 2)
        val features = screen.card(settings)
        // The trailing ids 1 and 2 select the SettingChangeListener case for each toggle.
        gpsRelayRow = toggle(screen, features, "GPS 中继", "手表运动时使用手机定位", 1)
        sleepPauseRow = toggle(screen, features, "入睡暂停音乐", "手环报告入睡后暂停播放", 2)
        screen.action(settings, "关于", lambda0(18), 2)
    }

    private fun tab(id: Int): LinearLayout {
        // Each tab is a vertical group appended to screen.column in build order, which is device,
        // tools, then settings.
        val group = LinearLayout(this)
        group.orientation = LinearLayout.VERTICAL
        screen.column.addView(group, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        tabPages[id] = group
        return group
    }

    private fun showTab(id: Int) {
        // Every other tab is set to GONE rather than INVISIBLE, so hidden tabs take no space in
        // the shared column.
        for ((tabId, page) in tabPages) page.visibility = if (tabId == id) View.VISIBLE else View.GONE
        // Tools and settings are refreshed on every selection, so values changed on other pages
        // appear when the tab is shown again.
        if (id == R.id.tab_tools) refreshTools()
        if (id == R.id.tab_settings) refreshSettingsRows()
    }

    private fun buildPages() {
        // Each page is its own detached BridgeScreen, so its views persist between openings and
        // keep their state.
        setupPage = BridgeScreen(this)
        setupPage.bodyText(setupPage.column, "依次完成：授予 Root、导入小米运动健康的绑定、采集连接参数、添加到健康。")
        setupPage.action(setupPage.column, "继续设置", lambda0(27), 1)
        setupPage.action(setupPage.column, "打开 Root 管理器", lambda0(28), 2)
        setupPage.action(setupPage.column, "重看引导", lambda0(17), 2)

        bindingPage = BridgeScreen(this)
        val binding = bindingPage.section("绑定")
        bindingStatus = bindingPage.bodyText(binding, "")
        bondedList = bindingPage.card(binding)
        bindingPage.action(binding, "从小米运动健康导入", lambda0(8), 1)
        // Kept so updateControls can enable or disable the capture-window row.
        openWindow = bindingPage.action(binding, "开启采集窗口", lambda0(6), 2)
        bindingPage.action(binding, "关闭采集窗口", lambda0(9), 2)
        bindingPage.action(binding, "打开小米运动健康", lambda0(10), 2)
        bindingPage.action(binding, "蓝牙设置", lambda0(26), 2)
        val ownership = bindingPage.section("管理")
        bindingPage.action(ownership, "接管手环", lambda0(24), 1)
        bindingPage.action(ownership, "恢复小米运动健康", lambda0(4), 2)
        bindingPage.action(ownership, "从健康移除", lambda0(5), 2)

        permissionsPage = BridgeScreen(this)
        val permissions = permissionsPage.section("权限")
        permissionStatus = permissionsPage.bodyText(permissions, "")
        permissionsPage.action(permissions, "授予蓝牙权限", lambda0(20), 1)
        permissionsPage.action(permissions, "通知设置", lambda0(21), 2)
        permissionsPage.action(permissions, "OPPO 健康的通知使用权", lambda0(22), 2)
        permissionsPage.action(permissions, "自启动管理", action(9), 2)

        appearancePage = BridgeScreen(this)
        val appearance = appearancePage.section("底栏与光效")
        syncActionRow = toggle(appearancePage, appearance, "底栏同步按钮", "在底栏右侧显示手动同步", 0)
        contourGlowRow = toggle(appearancePage, appearance, "轮廓光", "栏和对话框的描边光效", 3)

        sleepProtectionPage = BridgeScreen(this)
        val sleep = sleepProtectionPage.section("保护时段")
        sleepProtectionSlider = SleepWindowSlider(this, null)
        // SettingChangeListener case 4 reacts to slider range changes.
        sleepProtectionSlider.setOnRangeChangedListener(SettingChangeListener(4).also { it.activity = this })
        // The slider gets a fixed height of 72dp, scaled by dp.
        sleep.addView(sleepProtectionSlider, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(72)))
        sleepStartInput = input(sleep, "开始（时）")
        sleepEndInput = input(sleep, "结束（时）")
        sleepProtectionHint = sleepProtectionPage.caption(sleep, "")
        sleepProtectionPage.action(sleep, "保存", action(6), 1)

        debugPage = BridgeScreen(this)
        val debug = debugPage.section("采集与日志")
        debugStatus = debugPage.bodyText(debug, "")
        debugPage.action(debug, "采集连接参数", lambda0(27), 1)
        // debugStatus is assigned two lines above, so the !! holds by click time. The provider's
        // answer to openDiagnostics is written into that text.
        debugPage.action(debug, "采集协议消息", Runnable { action("openDiagnostics", null, debugStatus!!) }, 2)
        debugPage.action(debug, "导出调试日志", action(3), 2)
        debugPage.action(debug, "清理语音样本", action(1), 2)

        aboutPage = BridgeScreen(this)
        val about = aboutPage.section("关于")
        // A null versionName leaves only the label with a trailing space.
        aboutPage.bodyText(about, "米系穿戴桥接·飞跃版 " + (packageManager.getPackageInfo(packageName, 0).versionName ?: ""))
        aboutPage.action(about, "频道", lambda0(19), 2)

        val voice = BridgeScreen(this)
        voiceAssistantPage = voice
        val settings = voice.section("设置")
        voiceAssistantEnabled = voice.toggleRow(settings, "启用语音助手", null, false) { true }
        voiceProviderRow = CouiMenuRowView(this).also {
            it.setTitle("服务商")
            // Item values and labels are parallel arrays in enum declaration order: each preset's
            // id is stored and its displayName is shown.
            it.setItems(VoiceAssistantPreset.values().map { preset -> preset.id }.toTypedArray(),
                VoiceAssistantPreset.values().map { preset -> preset.displayName }.toTypedArray())
            // SettingChangeListener case 0 handles a provider selection.
            it.setOnValueSelectedListener(SettingChangeListener(0).also { listener -> listener.activity = this })
            settings.addView(it)
        }
        voiceBaseUrlInput = input(settings, "对话接口地址")
        voiceChatModelInput = input(settings, "对话模型")
        voiceApiKeyInput = input(settings, "API Key")
        voiceAsrUrlInput = input(settings, "转写接口地址")
        voiceTranscriptionModelInput = input(settings, "转写模型")
        voiceAsrApiKeyInput = input(settings, "转写 API Key（留空用对话 Key）")
        voiceSystemPromptInput = input(settings, "系统提示词")
        voiceAssistantCaptureRaw = voice.toggleRow(settings, "保存原始语音帧", "调试用，导出时可附带", false) { true }
        voice.action(settings, "保存", action(2), 1)
        val history = voice.section("对话记录")
        voiceHistorySummary = voice.caption(history, "")
        // An empty container that the voice history load fills.
        voiceHistoryList = LinearLayout(this).also {
            it.orientation = LinearLayout.VERTICAL
            history.addView(it)
        }
        voice.action(history, "清空对话记录", action(19), 2)
    }

    private fun toggle(page: BridgeScreen, group: ViewGroup, title: String, summary: String, id: Int): ToggleRow {
        // The id becomes a byte that selects the listener's case. The whole row also gets
        // SettingsRowClick(1), which targets the row itself.
        val row = page.toggleRow(group, title, summary, false, SettingChangeListener(id.toByte()).also { it.activity = this })
        row.setOnClickListener(SettingsRowClick(1).also { it.target = row })
        return row
    }

    private fun input(group: ViewGroup, hint: String): EditText {
        // A plain single-line text input that fills the group's width.
        val view = EditText(this)
        view.hint = hint
        view.inputType = InputType.TYPE_CLASS_TEXT
        group.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return view
    }

    /**
     * Wraps a byte id in a MainActivityUiAction bound to this activity.
     */
    private fun lambda0(id: Int) = MainActivityUiAction(id.toByte()).also { it.activity = this }

    /**
     * Wraps a byte kind in a MainActivityAction bound to this activity. Instances of this class
     * are also what the worker executes.
     */
    private fun action(kind: Int) = MainActivityAction(kind.toByte()).also { it.activity = this }

    /**
     * Rounds to the nearest pixel. At density 2.75, dp(120) gives 330.
     */
    private fun dp(value: Int) = Math.round(value * resources.displayMetrics.density)

    /** Shows page over the tabs under title; back closes it and runs onBack. */
    fun showSecondaryPage(page: BridgeScreen?, title: String, onBack: Runnable?) {
        // A null page is ignored and nothing changes.
        if (page == null) return
        // Closing an open page first also runs that page's onBack callback.
        if (secondary != null) closeSecondaryPage()
        val root = screen.scroll.parent as ViewGroup
        // Pads the page's top by the expanded top bar height, so content starts below the bar.
        // Without a top bar the padding is 0.
        val barHeight = screen.topBar?.expandedHeightPx() ?: 0
        page.column.setPadding(page.column.paddingLeft, barHeight, page.column.paddingRight, page.column.paddingBottom)
        (page.scroll.parent as? ViewGroup)?.removeView(page.scroll)
        // Index 1 inserts the page directly after the root's first child. Views added later, such
        // as the tab bar, stay above it in drawing order.
        root.addView(page.scroll, 1, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        screen.tabBar?.visibility = View.GONE
        screen.topBar?.setTitle(title)
        screen.topBar?.setBackVisible(true)
        screen.topBar?.setOnBackClickListener { closeSecondaryPage() }
        secondary = page
        secondaryBack = onBack
        back.isEnabled = true
    }

    fun closeSecondaryPage() {
        // Does nothing when no page is open.
        val page = secondary ?: return
        (page.scroll.parent as? ViewGroup)?.removeView(page.scroll)
        // secondary is cleared before onBack runs. A callback that opens another page therefore
        // does not trigger a second close.
        secondary = null
        back.isEnabled = false
        screen.tabBar?.visibility = View.VISIBLE
        screen.topBar?.setTitle("米系穿戴桥接")
        screen.topBar?.setBackVisible(false)
        // The callback is taken and cleared before it runs, so it runs at most once per opening.
        val then = secondaryBack
        secondaryBack = null
        then?.run()
    }

    fun showSetupGuide() {
        // When the setup page closes, action(10) runs.
        showSecondaryPage(setupPage, "首次设置", action(10))
    }

    fun showStatus(text: String) {
        statusText.text = text
        // An empty string hides the line entirely.
        statusText.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }

    fun showSleepProtectionHint(text: String, error: Boolean) {
        sleepProtectionHint.text = text
        // Uses the error colour for invalid input and the accent colour otherwise.
        sleepProtectionHint.setTextColor(getColor(if (error) R.color.error else R.color.accent))
    }

    /** Calls the credential provider's method on the worker; its answer shows in view. */
    fun action(method: String, extras: Bundle?, view: TextView) {
        // The provider call runs on the worker. The result is expected to reach view through
        // show(extras, view).
        val call = CredentialCallTask(0)
        call.activity = this
        call.method = method
        call.extras = extras
        call.view = view
        worker.execute(call)
    }

    fun show(extras: Bundle?, view: TextView) {
        // A null bundle or a missing text key shows the fallback line.
        view.text = extras?.getString("text") ?: "凭据服务没有回应。"
    }

    fun show(title: String, message: String, negative: String, positive: String, neutral: String?, color: Int,
             contourGlow: Boolean, onPositive: Runnable?, onNeutral: Runnable?) {
        CouiConfirmDialog.show(this, title, message, negative, positive, neutral, color, contourGlow, onPositive, onNeutral)
    }

    fun startManualSync() {
        // Taps are ignored while a previous sync is still awaiting completion.
        if (manualSyncAwaitingCompletion) return
        // Each accepted sync gets a fresh UUID, which is sent with the request and kept in
        // manualSyncRequestId.
        val id = UUID.randomUUID().toString()
        val result = BandLiveService.requestSync(this, id)
        // Two refusal codes have their own message. Any other non-accepted result falls through to
        // the Bluetooth permission hint. No state changes, so a later tap can retry.
        if (result != "ACCEPTED") {
            showStatus(when (result) {
                "DEVICE_NOT_REGISTERED" -> "先把手环添加到健康。"
                "NATIVE_OWNERSHIP_REQUIRED" -> "当前由小米运动健康管理，点「同步剩余项目」重新接管。"
                else -> "先在「权限与后台」中授予蓝牙权限。"
            })
            return
        }
        manualSyncRequestId = id
        manualSyncAwaitingCompletion = true
        screen.tabBar?.setRightActionSpinning(true)
        showStatus("正在与设备同步…")
        // 90_000 ms is 90 seconds, after which syncTimeout runs unless it was removed first.
        main.postDelayed(syncTimeout, 90_000L)
    }

    fun finishManualSyncFeedback() {
        // Clears the busy flag and the timeout but leaves manualSyncRequestId as it was.
        manualSyncAwaitingCompletion = false
        main.removeCallbacks(syncTimeout)
        screen.tabBar?.setRightActionSpinning(false)
    }

    fun readProgress(): SetupProgress {
        val progress = SetupProgress()
        progress.hasRoot = rootGranted
        // A binding counts as present when the band-state store holds a non-blank mac.
        progress.hasBinding = !LocalPrefs.open(this, "band-state").getString("mac", "").isBlank()
        progress.registered = BandStateRepository(this).isRegistered()
        // nativeOwned is true whenever the ownership mode is anything other than OFFICIAL.
        progress.nativeOwned = needsOfficialRestore()
        return progress
    }

    /** The window the hour inputs give, or null (with a hint) when one is not an hour. */
    fun readSleepProtectionInputs(): SleepProtectionSchedule.Window? {
        // Both inputs are trimmed before parsing. If either fails, the other's value is not used.
        val start = SleepProtectionSchedule.parseHour(textOf(sleepStartInput).trim())
        val end = SleepProtectionSchedule.parseHour(textOf(sleepEndInput).trim())
        if (start == null || end == null) {
            showSleepProtectionHint("开始和结束都填 0–23 的整点。", true)
            return null
        }
        return SleepProtectionSchedule.Window(start, end)
    }

    fun setSleepProtectionInputs(window: SleepProtectionSchedule.Window) {
        // floorMod keeps the minute inside 0..1439 before it is divided into hours. For example,
        // -60 becomes 1380, shown as 23, and 1500 becomes 60, shown as 1.
        sleepStartInput.setText((Math.floorMod(window.startMinute, 1440) / 60).toString())
        sleepEndInput.setText((Math.floorMod(window.endMinute, 1440) / 60).toString())
    }

    /** 1 adds the band to Health, 2 takes it over, 3 removes it from Health, 4 hands it back; then goes on. */
    fun changeOwnership(mode: Int, thenContinue: Boolean) {
        // Only one change runs at a time. Calls made while one is running are dropped, not queued.
        if (changingOwnership) return
        changingOwnership = true
        // Disables the capture-window row for the duration of the change.
        updateControls()
        showStatus("正在切换管理方…")
        worker.execute {
            // An empty code means success. Any failure puts its code here.
            var code = ""
            try {
                val owner = OwnershipController(this)
                when (mode) {
                    // Mode 1 takes the band over, then registers the device.
                    1 -> {
                        owner.takeOver()
                        BandStateRepository(this).registerDevice()
                    }
                    2 -> owner.takeOver()
                    else -> {
                        BandLiveService.stop(this)
                        owner.handBack()
                        if (mode == 3) {
                            val editor = LocalPrefs.open(this, "band-state").edit()
                            editor.putBoolean("registered", false)
                            // commit writes synchronously on the worker, so the cleared flag is
                            // stored before DeviceCardProvider is notified.
                            editor.commit()
                            DeviceCardProvider.changed(this)
                        }
                    }
                }
            } catch (failure: OwnershipController.Failure) {
                code = failure.code
            } catch (failure: RuntimeException) {
                code = failure.message ?: failure.javaClass.simpleName
            }
            // Every attempt is logged with its mode, using ok for success.
            MacIds.line(this, "OWNERSHIP_CHANGE mode=$mode " + code.ifEmpty { "ok" })
            main.post {
                changingOwnership = false
                updateControls()
                if (code.isNotEmpty()) {
                    showStatus("切换没有完成：$code")
                } else {
                    showStatus("")
                    // A hand-back with thenContinue goes straight into the capture confirmation by
                    // calling CaptureConfirmClick(2) with no dialog.
                    if (thenContinue && mode == 4) CaptureConfirmClick(2).also { it.activity = this }.onClick(null, 0)
                    // A takeover with thenContinue starts a manual sync right away.
                    if (thenContinue && mode == 2) startManualSync()
                }
                // The device card refresh and the reconcile run after every attempt, whether it
                // failed or not.
                refreshDevice()
                continueInit()
            }
        }
    }

    fun requestNative(mode: Int) {
        // The dialog's positive button runs MainActivityValueAction(0) carrying the mode.
        val then = MainActivityValueAction(0)
        then.activity = this
        then.value = mode
        // Mode 1 gets the add-to-Health wording. Every other mode gets the takeover wording.
        if (mode == 1) {
            show("添加到健康？", "桥接会暂停小米运动健康，接管手环连接，并把手环加入 OPPO 健康。", "取消", "添加", null,
                getColor(R.color.accent), contourGlow(this), then, null)
        } else {
            show("接管手环？", "桥接会暂停小米运动健康并接管手环连接。", "取消", "接管", null,
                getColor(R.color.accent), contourGlow(this), then, null)
        }
    }

    fun requestRoot() {
        if (probingRoot) return
        probingRoot = true
        updateControls()
        // The probe runs as action(24) on the worker, behind anything already queued.
        worker.execute(action(24))
    }

    /** Runs the reconcile on the worker. */
    fun continueInit() {
        // After onDestroy has shut the worker down, execute would throw
        // RejectedExecutionException, so the reconcile is skipped.
        if (!worker.isShutdown) worker.execute(action(26))
    }

    fun startBindingImport() {
        worker.execute {
            var code = ""
            var choices: Array<String> = emptyArray()
            try {
                // Reading the candidates happens on the worker. A Failure leaves choices empty and
                // sets code.
                choices = MiFitnessDatabase.candidates(this)
            } catch (failure: MiFitnessDatabase.Failure) {
                code = failure.code
            }
            main.post {
                // The result arrives via main.post and is dropped once the activity is destroyed.
                if (isDestroyed) return@post
                if (code.isNotEmpty()) {
                    showStatus("导入失败：$code")
                } else if (choices.size == 1) {
                    importFromDatabase(choices[0])
                } else {
                    val pick = DialogChoiceClick(1)
                    pick.first = this
                    pick.second = choices
                    MaterialAlertDialogBuilder(this).setTitle("选择手环").setItems(choices, pick).show()
                }
            }
        }
    }

    /** Imports the band of that MAC from Mi Fitness's database on the worker; a failure is logged with its code. */
    fun importFromDatabase(mac: String) {
        worker.execute {
            var code = ""
            try {
                MiFitnessDatabase.importBand(this, mac)
            } catch (failure: MiFitnessDatabase.Failure) {
                // Only failures are logged. Success is reported through the status line alone.
                MacIds.line(this, "BINDING_IMPORT_FAILED " + failure.code)
                code = failure.code
            }
            main.post {
                // Both the binding text and the device card are refreshed after every outcome.
                showStatus(if (code.isEmpty()) "已导入 $mac 的绑定。" else "导入失败：$code")
                refreshBindingStatus()
                refreshDevice()
            }
        }
    }

    fun launchMiHealth(view: TextView?) {
        // A null launch intent for the package com.mi.health is treated as not installed.
        val intent = packageManager.getLaunchIntentForPackage("com.mi.health")
        if (intent == null) {
            val text = "未安装小米运动健康。"
            // The message goes into the given view if there is one, otherwise to the status line.
            if (view != null) view.text = text else showStatus(text)
        } else {
            startActivity(intent)
        }
    }

    /** Shares a zip of the logs; withSamples adds the voice samples. */
    fun exportDebugLog(withSamples: Boolean) {
        val export = CheckResultsAndExport(2)
        export.activity = this
        // The task's flag is the inverse of withSamples: it is true when samples are left out.
        export.flag = !withSamples
        worker.execute(export)
    }

    fun needsOfficialRestore(): Boolean =
        "OFFICIAL" != OwnershipController(this).state.getString("mode", "OFFICIAL")

    /**
     * Reports unlocked when UserManager is unavailable, and is false only when isUserUnlocked is
     * false.
     */
    fun isUnlocked(): Boolean = getSystemService(UserManager::class.java)?.isUserUnlocked != false

    fun hasBluetoothPermission(): Boolean =
        checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    fun updateControls() {
        // Only the capture-window row is gated here. Before buildPages sets it, the call is a
        // no-op.
        openWindow?.isEnabled = hostSupported && rootGranted && !changingOwnership
    }

    /** The device card from the card provider's snapshot, and the setup step. */
    fun refreshDevice() {
        // The snapshot call runs on the calling thread. A null reply becomes an empty Bundle,
        // which reads as an unregistered band with no name.
        val card = contentResolver.call(DeviceCardProvider.URI, "snapshot", null, null) ?: Bundle()
        val registered = card.getBoolean("registered", false)
        val name = card.getString("name").orEmpty()
        // A non-blank name wins. Otherwise the text depends on whether the band is registered.
        deviceName.text = if (name.isNotBlank()) name else if (registered) "手环" else "还没有手环"
        val connected = card.getBoolean("connected", false)
        screen.setChip(deviceChip,
            if (!registered) "未添加" else if (connected) "已连接" else "未连接",
            if (connected) `BridgeScreen$Tone`.POSITIVE else `BridgeScreen$Tone`.NEUTRAL)
        // -1 means the battery level is unknown, and the battery part is then omitted.
        val battery = card.getInt("battery", -1)
        deviceDetail.text = if (!registered) "在「首次设置」中导入并添加手环。" else
            "今日 ${card.getLong("stepsToday", 0L)} 步" + (if (battery >= 0) " · 电量 $battery%" else "")
        // SetupProgress reports the current step, and values of 5 or more hide the whole setup
        // card, which is setupStatus's parent.
        val step = readProgress().current()
        setupStatus.text = setupHint(step)
        (setupStatus.parent as View).visibility = if (step >= 5) View.GONE else View.VISIBLE
    }

    fun refreshBindingStatus() {
        val mac = LocalPrefs.open(this, "band-state").getString("mac", "")
        // A blank mac shows the not-imported line. Otherwise the imported mac is shown.
        bindingStatus.text = if (mac.isBlank()) "还没有导入绑定。" else "已导入绑定：$mac"
    }

    /** Lists the phone's paired devices; one picked becomes the capture window's address. */
    fun refreshBonded() {
        // The list is rebuilt from scratch. Clicking a row sets selectedAddress and rebuilds,
        // which moves the check mark.
        bondedList.removeAllViews()
        val devices = try {
            getSystemService(BluetoothManager::class.java)?.adapter?.bondedDevices.orEmpty()
        } catch (denied: SecurityException) {
            emptySet()
        }
        // With no devices, a single caption replaces the list.
        if (devices.isEmpty()) bindingPage.caption(bondedList, "没有已配对的设备。")
        for (device in devices) {
            val address = device.address
            bindingPage.action(bondedList, (if (address == selectedAddress) "✓ " else "") + address, Runnable {
                selectedAddress = address
                refreshBonded()
            }, 2)
        }
    }

    fun refreshPermissionRows() {
        // Notification permission is checked alongside Bluetooth, and the two results are joined
        // on separate lines.
        val notifications = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        permissionStatus.text = "蓝牙：" + (if (hasBluetoothPermission()) "已授予" else "未授予") +
            "\n通知：" + (if (notifications) "已授予" else "未授予")
    }

    fun refreshSettingsRows() {
        val appearance = LocalPrefs.open(this, "appearance").json
        // Each toggle is set from stored state and skipped while its row is still null.
        syncActionRow?.toggle?.setChecked(appearance.optBoolean("syncActionVisible", true))
        // Reads through contourGlow, so a missing key shows the toggle on.
        contourGlowRow?.toggle?.setChecked(contourGlow(this))
        gpsRelayRow?.toggle?.setChecked(BandLiveService.gpsRelayEnabled(this))
        sleepPauseRow?.toggle?.setChecked(SleepMusic.enabled(this))
    }

    fun refreshTools() {
        // The row is suffixed with an enabled marker when the stored voice settings are enabled.
        voiceRow?.text = if (VoiceAssistantSettings.load(this).enabled) "语音助手 · 已开启" else "语音助手"
    }

    fun refreshVoiceHistory() {
        // The counter is bumped before the task is created, so the task carries the newest number.
        voiceHistoryRequest++
        val load = MainActivityValueAction(1)
        load.activity = this
        load.value = voiceHistoryRequest
        worker.execute(load)
    }

    fun loadVoiceAssistantControls() {
        val values = VoiceAssistantSettings.load(this)
        voicePreset = values.preset
        voiceAssistantEnabled?.toggle?.setChecked(values.enabled)
        voiceAssistantCaptureRaw?.toggle?.setChecked(values.captureRaw)
        // The provider row selects by preset id, which matches the values passed to setItems.
        voiceProviderRow?.setSelectedValue(values.preset.id)
        voiceBaseUrlInput?.setText(values.baseUrl)
        voiceChatModelInput?.setText(values.chatModel)
        voiceAsrUrlInput?.setText(values.asrUrl)
        voiceTranscriptionModelInput?.setText(values.transcriptionModel)
        voiceSystemPromptInput?.setText(values.systemPrompt)
        // Stored keys are never shown: the inputs stay empty, a blank input keeps the stored key.
        voiceApiKeyInput?.setText("")
        // If a key is stored, its masked form appears only as the hint. A blank stored key shows
        // the plain label.
        voiceApiKeyInput?.hint = if (values.apiKey.isBlank()) "API Key" else VoiceAssistantSettings.mask(values.apiKey)
        // The transcription key input is cleared too, but its hint is left unchanged.
        voiceAsrApiKeyInput?.setText("")
        updateVoiceProviderSummary()
    }

    fun updateVoiceProviderSummary() {
        // The summary follows voicePreset, so that field must be set before this is called.
        voiceProviderRow?.setSummary(voicePreset.displayName)
    }

    companion object {
        @JvmStatic
        fun textOf(view: TextView?): String = view?.text?.toString().orEmpty()

        @JvmStatic
        fun debugSize(bytes: Long): String = if (bytes >= 1024L * 1024L) {
            String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0))
        } else {
            String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0)
        }
    }
}

/** The appearance store's contour glow switch, on unless turned off. */
fun contourGlow(context: Context): Boolean =
    LocalPrefs.open(context, "appearance").json.optBoolean("couiContourGlow", true)

/** The setup card's line for the step SetupProgress.current gives. */
fun setupHint(step: Int): String = when (step) {
    // Steps 1 to 4 each have a line. Any other value falls to the completed line.
    1 -> "先为本应用授予 Root 权限。"
    2 -> "从小米运动健康导入手环的绑定。"
    3 -> "采集连接参数。"
    4 -> "把手环添加到健康。"
    else -> "设置已完成。"
}

/** "23:00 – 07:00 · 8 小时" for a window. */
fun sleepProtectionDuration(window: SleepProtectionSchedule.Window): String {
    // The span from start to end, as computed by SleepProtectionSchedule.forwardMinutes.
    val minutes = SleepProtectionSchedule.forwardMinutes(window.startMinute, window.endMinute)
    // Whole hours come first, and leftover minutes are added only when non-zero. For example, 510
    // minutes gives 8 小时 30 分, while 480 gives 8 小时.
    return SleepProtectionSchedule.label(window.startMinute) + " – " + SleepProtectionSchedule.label(window.endMinute) +
        " · " + (minutes / 60) + " 小时" + (if (minutes % 60 != 0) " ${minutes % 60} 分" else "")
}
