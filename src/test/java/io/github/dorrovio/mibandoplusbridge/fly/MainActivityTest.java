/*
 * Exercises the main screen under Robolectric. Each test builds the screen as the launcher opens
 * it, runs its rows and actions the way taps run them, and checks texts, stored preferences,
 * started intents and toasts. A row or action is a MainActivityAction or MainActivityUiAction
 * built from a byte and given the activity before it runs. settle() then drains both the
 * activity's worker and the main looper, so the screen shows the result before any assertion. A
 * ServiceHarness per test supplies the app, a band to register and the idle and await helpers, and
 * close() releases it after each test. Private helpers fake installed packages, write voice sample
 * files and list the entry names of an exported zip.
 */
package io.github.dorrovio.mibandoplusbridge.fly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs;
import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService;
import io.github.dorrovio.mibandoplusbridge.fly.service.ServiceHarness;
import io.github.dorrovio.mibandoplusbridge.fly.ui.OnboardingActivity;
import io.github.dorrovio.mibandoplusbridge.fly.ui.OnboardingHarness;
import io.github.dorrovio.mibandoplusbridge.fly.voice.AivsStreamParser;
import io.github.dorrovio.mibandoplusbridge.fly.voice.VoiceAssistantSettings;
import io.github.dorrovio.mibandoplusbridge.fly.voice.VoiceConversationHistory;
import io.github.dorrovio.mibandoplusbridge.fly.voice.VoiceConversationHistory$Kind;
import io.github.dorrovio.mibandoplusbridge.fly.voice.VoiceHarness;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs and the rules they rest on, run through the screen as a tap runs them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh harness, and with it a
     * fresh app state.
     */
    private final ServiceHarness harness = new ServiceHarness();

    @After
    public void close() {
        harness.close();
    }

    /** The screen as the launcher opens it, once the root probe, the reconcile and their posts have run. */
    private MainActivity open() throws Exception {
        // setup() runs the activity through its whole start-up lifecycle before the screen is
        // settled.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(activity);
        return activity;
    }

    /** Runs the worker's queued tasks and the main looper's posts, three rounds (a task's post may queue another). */
    private static void settle(MainActivity activity) throws Exception {
        // Each round first waits behind the worker's queue and then idles the main looper. Three
        // rounds cover chains in which a post queues more worker work, up to that depth.
        for (int round = 0; round < 3; round++) {
            // get() blocks until the empty task has run. On a worker that runs tasks in order,
            // everything submitted before it has finished by then.
            activity.getWorker().submit(() -> { }).get();
            ServiceHarness.idle();
        }
    }

    private static void run(MainActivity activity, Runnable action) throws Exception {
        // The action runs on the test thread, and settle() then lets the work it queued finish.
        action.run();
        settle(activity);
    }

    private static MainActivityAction action(MainActivity activity, int kind) {
        // The byte picks which job runs. The activity is a field, not a constructor argument, so
        // it must be set before run() is called.
        MainActivityAction action = new MainActivityAction((byte) kind);
        action.activity = activity;
        return action;
    }

    private static MainActivityUiAction row(MainActivity activity, int id) {
        MainActivityUiAction row = new MainActivityUiAction((byte) id);
        row.activity = activity;
        return row;
    }

    @Test
    public void registeredBandShowsOnTheDeviceTab() throws Exception {
        harness.registerBand();
        MainActivity activity = open();
        assertEquals("手环", activity.deviceName.getText().toString());
        assertEquals("未连接", activity.deviceChip.getText().toString());
        assertTrue(activity.deviceDetail.getText().toString().startsWith("今日 0 步"));
    }

    @Test
    public void rootProbeSetsTheSetupStep() throws Exception {
        MainActivity activity = open();
        // The probe has finished and reports root as granted, which puts the setup progress at
        // step 2, and the status line shows that step's hint.
        assertTrue(activity.getRootGranted());
        assertFalse(activity.getProbingRoot());
        assertEquals(2, activity.readProgress().current());
        assertEquals(MainActivityKt.setupHint(2), activity.setupStatus.getText().toString());
    }

    @Test
    public void reconcileStartsTheServiceOnlyForARegisteredNativeBandWithBluetooth() throws Exception {
        harness.registerBand();
        // With BLUETOOTH_CONNECT denied, the reconcile must start no service even though a band is
        // registered.
        shadowOf(harness.app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        open();
        assertNull(shadowOf(harness.app).getNextStartedService());
        shadowOf(harness.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // A second screen, opened after the grant, now starts BandLiveService.
        open();
        Intent started = shadowOf(harness.app).getNextStartedService();
        assertEquals(BandLiveService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void syncFeedbackEndsOnlyForTheScreensRequest() throws Exception {
        MainActivity activity = open();
        // Setting both fields directly puts the screen in its waiting state for the request id
        // "mine" without running a sync.
        activity.setManualSyncAwaitingCompletion(true);
        activity.setManualSyncRequestId("mine");
        // A completion carrying another request id must leave the screen waiting.
        broadcast(BandLiveService.SYNC_COMPLETED, "other", null);
        assertTrue(activity.getManualSyncAwaitingCompletion());
        broadcast(BandLiveService.SYNC_COMPLETED, "mine", null);
        assertFalse(activity.getManualSyncAwaitingCompletion());
        assertEquals("已与设备同步数据", activity.statusText.getText().toString());
        activity.setManualSyncAwaitingCompletion(true);
        // A failure with the request id "mine" also ends the wait. The status then shows the
        // message for the HISTORY_SYNCING code instead of the success text.
        broadcast(BandLiveService.SYNC_FAILED, "mine", "HISTORY_SYNCING");
        assertFalse(activity.getManualSyncAwaitingCompletion());
        assertEquals("正在同步健康记录。", activity.statusText.getText().toString());
    }

    private void broadcast(String action, String requestId, String error) {
        // setPackage limits delivery to the app's own receivers. The error extra is null for a
        // completion, and idle() delivers the broadcast before the caller asserts.
        harness.app.sendBroadcast(new Intent(action).setPackage(harness.app.getPackageName())
                .putExtra("syncRequestId", requestId).putExtra("syncError", error));
        ServiceHarness.idle();
    }

    @Test
    public void addingTheBandEndsTheSetupAndHandingItBackReturnsToStepFour() throws Exception {
        OnboardingHarness.seedMiFitness(ServiceHarness.KEY, "", ServiceHarness.MAC);
        MainActivity activity = open();
        // After row 8 and an ownership change with code 1, the progress is at 5 and the setup card
        // is gone. Code 4 then brings the progress back to 4 and shows the card again.
        run(activity, row(activity, 8));
        run(activity, () -> activity.changeOwnership(1, false));
        // The card is taken to be setupStatus's direct parent, so this test depends on that layout
        // nesting.
        View card = (View) activity.setupStatus.getParent();
        assertEquals(5, activity.readProgress().current());
        assertEquals(View.GONE, card.getVisibility());
        run(activity, () -> activity.changeOwnership(4, false));
        assertEquals(4, activity.readProgress().current());
        assertEquals(View.VISIBLE, card.getVisibility());
    }

    @Test
    public void theFirstStartOpensTheOnboardingOnceAndTheRowReplaysIt() throws Exception {
        MainActivity activity = open();
        // The first start of a fresh app opens onboarding on its own.
        Intent first = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), first.getComponent().getClassName());
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, first).setup().get();
        // The labels are pressed in this order to walk the onboarding to its end, which records
        // that it is done.
        for (String label : new String[] {"开始", "下一步", "下一步", "下一步", "跳过", "完成"}) OnboardingHarness.press(onboarding, label);
        MainActivity again = open();
        // Once onboarding is done, a new main screen starts no activity of its own.
        assertNull(shadowOf(again).getNextStartedActivity());
        // The first intent now builds an onboarding that finishes at once. The replay intent from
        // row 17 opens one that stays.
        assertTrue(Robolectric.buildActivity(OnboardingActivity.class, first).setup().get().isFinishing());
        run(again, row(again, 17));
        Intent replay = shadowOf(again).getNextStartedActivity();
        assertFalse(Robolectric.buildActivity(OnboardingActivity.class, replay).setup().get().isFinishing());
    }

    @Test
    public void takeOverThenHandBackLeavesMiHealthManaging() throws Exception {
        harness.registerBand();
        MainActivity activity = open();
        // Code 2 leaves the status empty. Handing back with code 4 must then need no official
        // restore and show the hand-back message.
        run(activity, () -> activity.changeOwnership(2, false));
        assertEquals("", activity.statusText.getText().toString());
        run(activity, () -> activity.changeOwnership(4, false));
        assertFalse(activity.needsOfficialRestore());
        assertEquals("当前由小米运动健康管理，点「同步剩余项目」重新接管。", activity.statusText.getText().toString());
    }

    @Test
    public void miHealthInstalledAsksStatusAndAWindowCountsDown() throws Exception {
        // Installing com.mi.health is enough for the screen to report the host as supported and
        // show that no window is open.
        install("com.mi.health");
        MainActivity activity = open();
        assertTrue(activity.getHostSupported());
        assertEquals("没有开启的采集窗口。", activity.bindingStatus.getText().toString());
        activity.setSelectedAddress(ServiceHarness.MAC);
        // Row 6 opens a 120 s window for the selected address. After the clock moves 30 s, row 0
        // shows 120 − 30 = 90 s, so the remaining time comes from the clock when the screen
        // refreshes.
        run(activity, row(activity, 6));
        assertEquals("连接参数窗口（" + ServiceHarness.MAC + "）：剩余 120 秒", activity.bindingStatus.getText().toString());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        run(activity, row(activity, 0));
        assertEquals("连接参数窗口（" + ServiceHarness.MAC + "）：剩余 90 秒", activity.bindingStatus.getText().toString());
    }

    private void install(String packageName) {
        // The package gets an ApplicationInfo with the same name, so lookups that read the
        // application info also find it.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(harness.app.getPackageManager()).installPackage(info);
    }

    @Test
    public void autostartFallsBackToTheAppDetails() throws Exception {
        // Onboarding is marked done first, so opening the screen queues no onboarding intent ahead
        // of the action's own.
        OnboardingHarness.finished(harness.app);
        MainActivity activity = open();
        // With checks on, starting an activity that nothing resolves throws. Only the app-details
        // intent is given a resolver, so the action has to end on it.
        shadowOf(harness.app).checkActivities(true);
        Intent details = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                Uri.parse("package:" + harness.app.getPackageName()));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "AppDetails";
        shadowOf(harness.app.getPackageManager()).addResolveInfoForIntent(details, settings);
        run(activity, action(activity, 9));
        Intent started = null;
        // The loop drains every started intent and keeps the last one, because earlier starts in
        // the queue are not the ones checked.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) started = next;
        assertEquals(details.getAction(), started.getAction());
        assertEquals(details.getData(), started.getData());
    }

    @Test
    public void appearanceTogglesReachTheBars() throws Exception {
        MainActivity activity = open();
        // The glow toggle starts checked by default.
        assertTrue(activity.getContourGlowRow().toggle.isChecked());
        activity.getContourGlowRow().performClick();
        activity.getSyncActionRow().performClick();
        // Clicking each row flips its toggle and stores the choice. Glow is read back through
        // contourGlow, and the sync action through the "appearance" prefs.
        assertFalse(MainActivityKt.contourGlow(activity));
        assertFalse(LocalPrefs.open(activity, "appearance").json.getBoolean("syncActionVisible"));
        assertFalse(activity.getContourGlowRow().toggle.isChecked());
        // a new screen builds its bars from the stored choices
        MainActivity again = open();
        assertFalse(again.getSyncActionRow().toggle.isChecked());
        assertFalse(again.getContourGlowRow().toggle.isChecked());
    }

    @Test
    public void gpsRelayWithoutPermissionAsks() throws Exception {
        MainActivity activity = open();
        // Without location permission, the tap does not enable the relay. It sets a pending flag
        // and requests the permission with request code 3.
        activity.getGpsRelayRow().performClick();
        assertTrue(activity.getPendingGpsRelayEnable());
        assertFalse(activity.getGpsRelayRow().toggle.isChecked());
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(harness.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission result is delivered by hand with code 3 and a grant. This completes the
        // pending enable, so the service flag and the toggle are both on.
        activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(activity.getPendingGpsRelayEnable());
        assertTrue(BandLiveService.gpsRelayEnabled(activity));
        assertTrue(activity.getGpsRelayRow().toggle.isChecked());
    }

    @Test
    public void sleepWindowIsStoredInMinutesAndAShortSpanIsNot() throws Exception {
        MainActivity activity = open();
        // The hours are stored as minutes: 23 × 60 = 1380 and 7 × 60 = 420.
        activity.sleepStartInput.setText("23");
        activity.sleepEndInput.setText("7");
        run(activity, action(activity, 6));
        LocalPrefs features = LocalPrefs.open(activity, "features");
        assertEquals(1380, features.json.getInt("sleepProtectionStartMinute"));
        assertEquals(420, features.json.getInt("sleepProtectionEndMinute"));
        // a span under 4 h
        activity.sleepEndInput.setText("2");
        run(activity, action(activity, 6));
        assertEquals(420, LocalPrefs.open(activity, "features").json.getInt("sleepProtectionEndMinute"));
        assertEquals("保护时段保存中断，再点一次即可。", activity.sleepProtectionHint.getText().toString());
    }

    @Test
    public void voicePageRefusesHttpAndReadsBackHttps() throws Exception {
        VoiceHarness.keyStore();
        MainActivity activity = open();
        run(activity, row(activity, 3));
        activity.getVoiceBaseUrlInput().setText("http://127.0.0.1/v1");
        // An http base URL is refused with a toast, and the stored base URL keeps its default.
        run(activity, action(activity, 2));
        assertEquals("对话接口地址必须是有效的 HTTPS URL", ShadowToast.getTextOfLatestToast());
        assertEquals("https://api.openai.com/v1", VoiceAssistantSettings.load(activity).baseUrl);
        activity.getVoiceBaseUrlInput().setText("https://127.0.0.1:8443/v1/");
        activity.getVoiceAsrUrlInput().setText("https://127.0.0.1:8443/v1/audio/transcriptions");
        activity.getVoiceApiKeyInput().setText("sk-entered");
        activity.getVoiceAssistantEnabled().toggle.setChecked(true);
        run(activity, action(activity, 2));
        assertEquals("语音助手设置已保存", ShadowToast.getTextOfLatestToast());
        assertEquals("https://127.0.0.1:8443/v1", activity.getVoiceBaseUrlInput().getText().toString());
        // After the save, the key field is emptied, yet the settings hold the key that was
        // entered.
        assertEquals("", activity.getVoiceApiKeyInput().getText().toString());
        assertEquals("sk-entered", VoiceAssistantSettings.load(activity).apiKey);
        assertTrue(VoiceAssistantSettings.load(activity).enabled);
    }

    @Test
    public void historyShowsTodayAndYesterdayCardsAndDropsAStaleLoad() throws Exception {
        AivsStreamParser history = new AivsStreamParser(harness.app);
        long now = System.currentTimeMillis();
        // One entry is now and one is 86,400,000 ms (one day) earlier, so the list shows both a
        // "今天" and a "昨天" heading.
        history.append(new VoiceConversationHistory.Entry(now, "现在几点", "十点", VoiceConversationHistory$Kind.LOCAL));
        history.append(new VoiceConversationHistory.Entry(now - 86_400_000L, "你好", "你好呀", VoiceConversationHistory$Kind.MODEL));
        MainActivity activity = open();
        run(activity, row(activity, 3));
        List<String> texts = texts(activity.getVoiceHistoryList());
        assertTrue(texts.toString(), texts.contains("今天") && texts.contains("昨天") && texts.contains("助手 · 本地问答"));
        assertEquals(2, activity.getVoiceHistoryList().getChildCount());
        // a load that a newer request overtook renders nothing
        activity.getVoiceHistoryList().removeAllViews();
        // The load starts, and the request counter is raised before settle lets its result arrive.
        // The load then no longer matches the latest request.
        activity.refreshVoiceHistory();
        activity.setVoiceHistoryRequest(activity.getVoiceHistoryRequest() + 1);
        settle(activity);
        assertEquals(0, activity.getVoiceHistoryList().getChildCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theHistoryDialogRecordsThePageBehindItAndItsActionEmptiesTheHistory() throws Exception {
        AivsStreamParser history = new AivsStreamParser(harness.app);
        history.append(new VoiceConversationHistory.Entry(System.currentTimeMillis(), "现在几点", "十点", VoiceConversationHistory$Kind.LOCAL));
        MainActivity activity = open();
        run(activity, row(activity, 3));
        // This runs without run(), because settling would idle the looper outside the try below.
        action(activity, 19).run();
        // The dialog records the page behind it: the top bar's back button, a standalone floating surface, builds its
        // material (no missing uniform), then its shadow, a mesh, which Robolectric may fail to build.
        try {
            ServiceHarness.idle();
        } catch (IllegalArgumentException noMesh) {
            assertEquals("MeshSpecification construction failed", noMesh.getMessage());
        }
        // the dialog's 清空
        action(activity, 22).run();
        assertEquals("对话记录已清空", ShadowToast.getTextOfLatestToast());
        // The dialog's action must also empty the stored history, not only the list on screen.
        assertTrue(history.read().isEmpty());
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // The texts of all TextViews in the tree are collected in order, including nested ones.
        if (view instanceof TextView text) texts.add(text.getText().toString());
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) texts.addAll(texts(group.getChildAt(i)));
        }
        return texts;
    }

    @Test
    public void clearingSamplesDeletesTheRawVoiceFiles() throws Exception {
        File samples = samples();
        MainActivity activity = open();
        // Action 21 must delete the raw file that samples() wrote and confirm with a toast.
        run(activity, action(activity, 21));
        assertFalse(new File(samples, "voice-1.raw").exists());
        assertEquals("语音样本已清理", ShadowToast.getTextOfLatestToast());
    }

    private File samples() throws Exception {
        // The samples sit under the no-backup directory, in voice-samples/voice-1.raw, with three
        // bytes.
        File samples = new File(harness.app.getNoBackupFilesDir(), "voice-samples");
        samples.mkdirs();
        Files.write(new File(samples, "voice-1.raw").toPath(), new byte[] {1, 2, 3});
        return samples;
    }

    @Test
    public void exportSharesAZipOfTheLogs() throws Exception {
        // FileProvider keeps each authority's roots for the process; an earlier test's app had other folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The static cache is private, so it is reached by reflection. Clearing it makes the
        // provider read its roots again for this test's app.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // A log line is written first, so bridge.log exists to go into the zip.
        MacIds.line(harness.app, "EXPORT_CHECK");
        MainActivity activity = open();
        run(activity, () -> activity.exportDebugLog(false));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in the chooser's EXTRA_INTENT. Its EXTRA_STREAM URI is
        // opened through the content resolver, as a receiving app would open it.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri zip = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertNotNull(zip);
        try (InputStream in = activity.getContentResolver().openInputStream(zip)) {
            List<String> names = names(in);
            assertTrue(names.toString(), names.contains("bridge.log"));
        }
    }

    @Test
    public void aRedactedExportHoldsNoSamples() throws Exception {
        samples();
        // With true the export leaves out the sample entries, and with false it keeps them under
        // "voice-samples/".
        try (InputStream in = Files.newInputStream(MacIds.export(harness.app, true).toPath())) {
            assertFalse(names(in).contains("voice-samples/voice-1.raw"));
        }
        try (InputStream in = Files.newInputStream(MacIds.export(harness.app, false).toPath())) {
            assertTrue(names(in).contains("voice-samples/voice-1.raw"));
        }
    }

    private static List<String> names(InputStream in) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            // getNextEntry returns null at the end of the zip. Only entry names are read, never
            // their contents.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) names.add(entry.getName());
        }
        return names;
    }
}
