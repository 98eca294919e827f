/*
 * Exercises OnboardingActivity through OnboardingHarness as a user would: pressing labelled
 * buttons, waiting for result text and reading the prefs it writes. The tests walk the welcome,
 * tips and terms steps and fit the welcome video to its stage. They check the environment step's
 * root, module and target report against provider reports, boot counts and versions. They also
 * import bands from a seeded database, singly or from a list, and add a band, which registers it,
 * takes ownership and starts the link through a ServiceHarness. Most steps are entered directly
 * with renderStep, and delayed step changes fire only when the main looper's clock is advanced by
 * hand.
 */
package io.github.dorrovio.mibandoplusbridge.fly.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs;
import io.github.dorrovio.mibandoplusbridge.fly.data.MiFitnessDatabase;
import io.github.dorrovio.mibandoplusbridge.fly.integration.ModuleStatusProvider;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.BandSocketHarness;
import io.github.dorrovio.mibandoplusbridge.fly.service.ServiceHarness;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;

/** The onboarding's jobs, opened as the settings row opens it and pressed as a user would. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {
    private static final String SECOND_MAC = "C8:0F:10:44:55:66";
    private static final String NO_IMAGE = "https://127.0.0.1/none.png";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Depth-first search that returns the first view of that type, the given view included, or
     * null if none.
     */
    private static <T extends View> T child(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = child(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Like child, but matches an ActionRow only when its text equals the label exactly, not when
     * it merely contains it.
     */
    private static BridgeScreen$ActionRow row(View view, String label) {
        if (view instanceof BridgeScreen$ActionRow row && label.contentEquals(row.getText())) return row;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                BridgeScreen$ActionRow found = row(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Moves the main looper's clock on by millis and runs what falls due, for step changes the
     * activity posts with a delay.
     */
    private static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void theWalkGoesFromTheWelcomeThroughTheTipsToTheTerms() throws Exception {
        OnboardingActivity activity = OnboardingHarness.open(app);
        assertTrue(activity.flow.is(OnboardingFlow.Step.WELCOME));
        assertNotNull(child(activity.getWindow().getDecorView(), GreetingView.class));
        OnboardingHarness.press(activity, "开始");
        assertTrue(activity.flow.is(OnboardingFlow.Step.TIPS));
        assertTrue(OnboardingHarness.shown(activity.getWindow().getDecorView()).contains("使用前须知"));
        OnboardingHarness.press(activity, "下一步");
        assertTrue(activity.flow.is(OnboardingFlow.Step.TERMS));
        // Back from the terms step returns to tips, not to the welcome.
        OnboardingHarness.press(activity, "返回");
        assertTrue(activity.flow.is(OnboardingFlow.Step.TIPS));
    }

    @Test
    public void theWelcomeVideoCoversTheStageOnceItHasASizeAndFadesInOnce() {
        OnboardingActivity activity = OnboardingHarness.open(app);
        WelcomeVideoView video = child(activity.getWindow().getDecorView(), WelcomeVideoView.class);
        FrameLayout stage = (FrameLayout) video.getParent();
        // The stage starts at zero size, so the fit that runs when the video reports its size has
        // no stage size yet.
        stage.layout(0, 0, 0, 0);
        // The player reports the video's size; the stage gets its size only after the first fit ran.
        video.sizeChanged.onSizeChanged(1920, 1080);
        activity.main.post(() -> stage.layout(0, 0, 1080, 1920));
        shadowOf(Looper.getMainLooper()).idle();
        // Covering a 1080×1920 stage with a 1920×1080 video scales by 1920/1080, giving a height
        // of 1920 and a width of 1920×1920/1080 = 3413.33, kept as 3413.
        assertEquals(3413, video.getLayoutParams().width);
        assertEquals(1920, video.getLayoutParams().height);
        later(400);
        // After 400 ms the fade-in has reached full opacity.
        assertEquals(1f, video.getAlpha(), 0f);
        video.setAlpha(0.5f);
        // A second fit of the same video must not replay the fade, so the alpha set by hand stays
        // at 0.5.
        activity.fitVideo(stage, video, 1920, 1080);
        later(400);
        assertEquals(0.5f, video.getAlpha(), 0f);
    }

    private void report(String version) {
        // The calling uid used below is mapped to com.heytap.health, so the provider takes the
        // report as coming from that package.
        shadowOf(app.getPackageManager()).setPackagesForUid(10123, "com.heytap.health");
        Bundle extras = new Bundle();
        extras.putString("state", "INITIALIZED");
        extras.putString("version", version);
        ShadowBinder.setCallingUid(10123);
        app.getContentResolver().call(ModuleStatusProvider.URI, "report", null, extras);
        // The caller is restored at once, so later calls come from the app itself.
        ShadowBinder.setCallingUid(Process.myUid());
    }

    private String check(OnboardingActivity activity) {
        // Re-renders the environment step so the check reruns against whatever state the test has
        // changed, and returns the shown text once the loaded-target line appears.
        activity.renderStep(OnboardingFlow.Step.ENVIRONMENT.ordinal(), false);
        return OnboardingHarness.await(activity, "已加载的目标");
    }

    @Test
    public void theEnvironmentCheckFindsRootTheActiveModuleAndTheLoadedTarget() {
        // The boot count the report is made under; the later test changes it to make the receipt
        // stale.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 7);
        OnboardingHarness.lsposed(app, true);
        OnboardingHarness.install(app, "com.heytap.health");
        report("");
        String shown = check(OnboardingHarness.open(app));
        assertTrue(shown, shown.contains("Root：已获取"));
        assertTrue(shown, shown.contains("模块：已激活"));
        assertTrue(shown, shown.contains("com.heytap.health INITIALIZED"));
        assertTrue(shown, shown.contains("已加载的目标：1"));
    }

    @Test
    public void theModuleStateFollowsTheManagerAndOnlyFreshReceiptsOfThisBootAndVersionCount() throws Exception {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 7);
        OnboardingHarness.install(app, "com.heytap.health");
        OnboardingActivity activity = OnboardingHarness.open(app);
        // no manager: the libxposed stand-in (stubs/) is on the app's own class path here, so the API is found: unknown
        assertTrue(check(activity).contains("模块：未知"));
        lsposed.ManagerProvider manager = OnboardingHarness.lsposed(app, false);
        // A manager that does not list this package reports the module as disabled; adding the
        // package name to enabled turns it to enabled.
        assertTrue(check(activity).contains("模块：已停用"));
        manager.enabled.add(app.getPackageName());
        assertTrue(check(activity).contains("模块：已启用"));

        report("");
        // Moving the boot count to 8 after the report makes the same receipt stale.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 8);
        assertTrue(check(activity).contains("com.heytap.health STALE"));

        // With the app's versionName at 2.0, a report carrying 1.4 stays stale and only one
        // carrying 2.0 counts.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.0";
        report("1.4");
        assertTrue(check(activity).contains("com.heytap.health STALE"));
        report("2.0");
        assertTrue(check(activity).contains("com.heytap.health INITIALIZED"));

        LocalPrefs receipts = LocalPrefs.open(app, "module-receipts");
        JSONObject stored = new JSONObject(receipts.getString("receipts", ""));
        // Receipts are a JSON object with one entry per target; the first entry's at time is moved
        // four days back and written back.
        stored.getJSONObject(stored.keys().next()).put("at", System.currentTimeMillis() - 4L * 24 * 3600 * 1000);
        LocalPrefs.Editor editor = receipts.edit();
        editor.put(stored.toString(), "receipts");
        editor.commit();
        String shown = check(activity);
        // A four-day-old receipt is stale even with boot and version matching, while the module
        // state, which comes from the manager, is unchanged.
        assertTrue(shown, shown.contains("com.heytap.health STALE") && shown.contains("模块：已启用"));
    }

    @Test
    public void theOneBandOfMiFitnessIsImportedWithItsKeyAndTheFlowMovesOnToAdd() throws Exception {
        // One band in the seeded database, so the import needs no choice and stores it directly.
        OnboardingHarness.seedMiFitness(ServiceHarness.KEY, NO_IMAGE, ServiceHarness.MAC);
        OnboardingActivity activity = OnboardingHarness.open(app);
        activity.renderStep(OnboardingFlow.Step.IMPORT.ordinal(), false);
        OnboardingHarness.press(activity, "从小米运动健康导入");
        OnboardingHarness.await(activity, "已导入：Band 1 " + ServiceHarness.MAC);
        LocalPrefs state = LocalPrefs.open(app, "band-state");
        // Every stored field comes from the seeded database, the auth key included.
        assertEquals(ServiceHarness.MAC, state.getString("mac", ""));
        assertEquals("100000", state.getString("deviceId", ""));
        assertEquals(OnboardingHarness.MODEL, state.getString("modelId", ""));
        assertEquals(OnboardingHarness.SKU, state.getString("sku", ""));
        assertEquals("Band 1", state.getString("name", ""));
        assertEquals("1.0.0", state.getString("firmware", ""));
        assertEquals(ServiceHarness.KEY, state.getString("authKey", ""));
        // The move to ADD is delayed; after 1.5 s of looper time it has happened.
        later(1500);
        assertTrue(activity.flow.is(OnboardingFlow.Step.ADD));
    }

    @Test
    public void twoBandsAreOfferedInAListWhoseItemImportsThatBand() throws Exception {
        OnboardingHarness.seedMiFitness(ServiceHarness.KEY, NO_IMAGE, ServiceHarness.MAC, SECOND_MAC);
        OnboardingActivity activity = OnboardingHarness.open(app);
        activity.renderStep(OnboardingFlow.Step.IMPORT.ordinal(), false);
        OnboardingHarness.press(activity, "从小米运动健康导入");
        // With two bands, the import offers a dialog list that may appear only after background
        // work, so it is polled for up to 20 s.
        ServiceHarness.await(() -> ShadowDialog.getLatestDialog() != null, 20_000);
        View list = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(OnboardingHarness.shown(list).contains(ServiceHarness.MAC));
        // Choosing the second row imports that band, not the first.
        row(list, SECOND_MAC).performClick();
        OnboardingHarness.await(activity, "已导入：Band 2 " + SECOND_MAC);
        assertEquals(SECOND_MAC, LocalPrefs.open(app, "band-state").getString("mac", ""));
    }

    @Test
    public void anImportedBandIsConfirmedOrOfferedForImportAgain() throws Exception {
        OnboardingHarness.seedMiFitness(ServiceHarness.KEY, NO_IMAGE, ServiceHarness.MAC);
        // A band imported before opening makes the import step show the confirm button instead of
        // the import button.
        MiFitnessDatabase.importBand(app, ServiceHarness.MAC);
        OnboardingActivity activity = OnboardingHarness.open(app);
        activity.renderStep(OnboardingFlow.Step.IMPORT.ordinal(), false);
        assertNull(OnboardingHarness.find(activity.getWindow().getDecorView(), "从小米运动健康导入"));
        OnboardingHarness.press(activity, "确认这只手环");
        // Choosing re-import in the dialog brings back the import button and hides confirm.
        row(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "重新导入").performClick();
        assertNotNull(OnboardingHarness.find(activity.getWindow().getDecorView(), "从小米运动健康导入"));
        assertNull(OnboardingHarness.find(activity.getWindow().getDecorView(), "确认这只手环"));

        activity.renderStep(OnboardingFlow.Step.IMPORT.ordinal(), false);
        OnboardingHarness.press(activity, "确认这只手环");
        // Cancelling the dialog also falls back to the import button, once the looper runs the
        // cancel.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(OnboardingHarness.find(activity.getWindow().getDecorView(), "从小米运动健康导入"));
        activity.renderStep(OnboardingFlow.Step.IMPORT.ordinal(), false);
        OnboardingHarness.press(activity, "确认这只手环");
        // Choosing use accepts the stored band and moves to ADD at once, with no delay to wait
        // out.
        row(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "使用").performClick();
        assertTrue(activity.flow.is(OnboardingFlow.Step.ADD));
    }

    @Test
    public void aBandWithoutKeyIsRefusedAndALateAdvanceAfterLeavingTheStepDoesNothing() throws Exception {
        // A null key makes the import fail with MI_FITNESS_KEY_MISSING and store no mac.
        OnboardingHarness.seedMiFitness(null, NO_IMAGE, ServiceHarness.MAC);
        OnboardingActivity activity = OnboardingHarness.open(app);
        activity.renderStep(OnboardingFlow.Step.IMPORT.ordinal(), false);
        OnboardingHarness.press(activity, "从小米运动健康导入");
        OnboardingHarness.await(activity, "导入失败：MI_FITNESS_KEY_MISSING");
        assertEquals("", LocalPrefs.open(app, "band-state").getString("mac", ""));

        // Reseeded with a key, the import succeeds; pressing back before the delayed advance fires
        // must leave the flow at ENVIRONMENT.
        OnboardingHarness.seedMiFitness(ServiceHarness.KEY, NO_IMAGE, ServiceHarness.MAC);
        OnboardingHarness.press(activity, "从小米运动健康导入");
        OnboardingHarness.await(activity, "已导入");
        OnboardingHarness.press(activity, "返回");
        later(1500);
        assertTrue(activity.flow.is(OnboardingFlow.Step.ENVIRONMENT));
    }

    @Test
    public void addingTheImportedBandRegistersItTakesItOverStartsTheLinkAndEnds() throws Exception {
        // registerBand is not called, because the add press itself must register the band and take
        // it over; only the band and socket are wired by hand, and closing the harness destroys
        // the service the press starts.
        try (ServiceHarness link = new ServiceHarness()) {
            OnboardingHarness.seedMiFitness(ServiceHarness.KEY, NO_IMAGE, ServiceHarness.MAC);
            MiFitnessDatabase.importBand(app, ServiceHarness.MAC);
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
            link.socket = BandSocketHarness.attach(app, ServiceHarness.MAC, link.band);
            OnboardingActivity activity = OnboardingHarness.open(app);
            activity.renderStep(OnboardingFlow.Step.ADD.ordinal(), false);
            OnboardingHarness.press(activity, "添加");
            OnboardingHarness.await(activity, "已添加到健康");
            assertTrue(LocalPrefs.open(app, "band-state").json.optBoolean("registered"));
            assertEquals("NATIVE", LocalPrefs.open(app, "ownership").getString("mode", ""));
            assertNotNull(link.awaitSession());
            // The move to DONE is delayed: not there yet on success, there after 1.5 s.
            assertFalse(activity.flow.is(OnboardingFlow.Step.DONE));
            later(1500);
            assertTrue(activity.flow.is(OnboardingFlow.Step.DONE));
        }
    }
}
