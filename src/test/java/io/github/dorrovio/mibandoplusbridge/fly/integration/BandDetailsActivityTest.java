/*
 * Drives the band details activity against a real audit file and a real health queue database. It
 * covers the step review rows built from a stored audit, and the approval dialog that stores a
 * fingerprint and notifies the provider's audit URI. It also covers the guards against a review
 * that has changed and against a second approval, and the sleep line that counts sync
 * interruptions in the last night. Loading runs on the page's reader and then posts to the main
 * thread, so the tests either wait on a condition or wait for an empty reader task and then idle
 * before asserting.
 */
package io.github.dorrovio.mibandoplusbridge.fly.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import io.github.dorrovio.mibandoplusbridge.fly.LoadedListRenderer;
import io.github.dorrovio.mibandoplusbridge.fly.data.HealthQueueDatabase;
import io.github.dorrovio.mibandoplusbridge.fly.data.HealthRecord;
import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs;
import io.github.dorrovio.mibandoplusbridge.fly.hook.OHealthSleepPlan;
import io.github.dorrovio.mibandoplusbridge.fly.service.HealthReplay;
import io.github.dorrovio.mibandoplusbridge.fly.service.ServiceHarness;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The band details page: the step total review and its approval, and the last night's sleep interruptions. */
@RunWith(RobolectricTestRunner.class)
public class BandDetailsActivityTest {
    private static final String DEVICE = "band-7a01";
    /**
     * Account and fingerprint values are 64-character hex strings built by repetition.
     */
    private static final String ACCOUNT = "ab".repeat(32);
    private static final String FINGERPRINT = "c3".repeat(32);
    /**
     * DAY is a count of days since the epoch; the sleep test multiplies it by 86_400_000 to get
     * that day's start in milliseconds.
     */
    private static final long DAY = 20_439; // 2025-12-16
    private static final long HOUR = 3_600_000L;

    private final android.app.Application app = RuntimeEnvironment.getApplication();

    /** The band's device id, the account the import last reported (as HealthQueueProvider keeps it) and one reviewed day. */
    private void seed(String account, String fingerprint) throws Exception {
        LocalPrefs.Editor band = LocalPrefs.open(app, "band-state").edit();
        band.put(DEVICE, "deviceId");
        band.put("Xiaomi Smart Band 9", "name");
        band.commit();
        LocalPrefs.Editor imports = LocalPrefs.open(app, "health-import").edit();
        imports.put(account, "accountHash");
        imports.commit();
        // The request is what the import asked for, 8000 steps on DAY. The review holds 5200
        // combined and 3100 phone steps against it, plus the fingerprint an approval has to match.
        JSONObject request = new JSONObject().put("accountHash", ACCOUNT).put("queuedDevice", DEVICE)
                .put("nativeDevice", "ohealth-1").put("date", DAY).put("daySteps", 8_000);
        JSONObject review = new JSONObject().put("accountHash", ACCOUNT).put("queuedDevice", DEVICE)
                .put("nativeDevice", "ohealth-1").put("date", DAY).put("expectedSteps", 8_000)
                .put("combinedSteps", 5_200).put("phoneSteps", 3_100).put("fingerprint", fingerprint);
        // The key joins account, queued device, native device, day and requested steps with the
        // unit separator character, so the map holds one entry per such combination.
        String key = String.join("\u001f", ACCOUNT, DEVICE, "ohealth-1", String.valueOf(DAY), "8000");
        // approvedFingerprint starts as JSON null, which the tests read as not yet approved.
        JSONObject entry = new JSONObject().put("request", request).put("review", review)
                .put("approvedFingerprint", JSONObject.NULL);
        // Each seed overwrites the whole file, so a second seed replaces the review rather than
        // adding another.
        Files.writeString(audits().toPath(), new JSONObject().put(key, entry).toString());
    }

    private File audits() {
        return new File(app.getNoBackupFilesDir(), "step-aggregate-audits.json");
    }

    /** The page as the device card opens it. */
    private ActivityController<BandDetailsActivity> page() {
        return Robolectric.buildActivity(BandDetailsActivity.class).setup();
    }

    /** The review row's action, once the reviews are shown. */
    private static TextView reviewAction(BandDetailsActivity page) {
        ServiceHarness.await(() -> page.getStepReviews().getChildCount() > 0, 5_000);
        // Waits up to 5 seconds for any row, then takes the last child as the review's action.
        return (TextView) page.getStepReviews().getChildAt(page.getStepReviews().getChildCount() - 1);
    }

    private static void approve(TextView action) {
        action.performClick();
        // Tapping the action opens a confirmation dialog, and its positive button gives the
        // approval.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void anApprovedReviewIsStoredAndTheImportTold() throws Exception {
        seed(ACCOUNT, FINGERPRINT);
        BandDetailsActivity page = page().get();
        TextView action = reviewAction(page);
        assertEquals("核对并校正", action.getText().toString());
        assertTrue(action.isEnabled());
        approve(action);
        // After approval the row's text changes and the row is disabled. The stored entry gets the
        // review's fingerprint, and the provider's step audit URI is notified.
        ServiceHarness.await(() -> reviewAction(page).getText().toString().equals("已确认，等待健康校正"), 5_000);
        assertFalse(reviewAction(page).isEnabled());
        JSONObject stored = new JSONObject(Files.readString(audits().toPath(), StandardCharsets.UTF_8));
        assertEquals(FINGERPRINT, stored.getJSONObject(stored.keys().next()).getString("approvedFingerprint"));
        assertTrue(shadowOf(app.getContentResolver()).getNotifiedUris().stream()
                .anyMatch(notified -> notified.uri.equals(HealthQueueProvider.STEP_AUDIT_URI)));
    }

    @Test
    public void aChangedReviewIsNotApprovedAndTapsDuringAnApprovalDoNothing() throws Exception {
        seed(ACCOUNT, FINGERPRINT);
        BandDetailsActivity page = page().get();
        TextView action = reviewAction(page);
        // the import reported a new review of the day after the page showed the old one
        seed(ACCOUNT, "d4".repeat(32));
        // The dialog still approves the fingerprint the page showed, which no longer matches the
        // file, so the approval is refused with a STEP_AUDIT_CHANGED log and the row becomes
        // tappable again.
        approve(action);
        ServiceHarness.await(() -> !page.getApprovingStepAudit(), 5_000);
        assertTrue(ShadowLog.getLogsForTag("OplusBandBridge").stream()
                .anyMatch(line -> line.msg.contains("STEP_AUDIT_CHANGED")));
        ServiceHarness.await(() -> reviewAction(page).isEnabled(), 5_000);

        // while an approval runs the rows are disabled, and a second yes starts nothing
        page.setApprovingStepAudit(true);
        // Reloading with the flag set redraws the rows disabled, and a confirmed dialog then
        // writes no fingerprint.
        page.loadStepReviews();
        ServiceHarness.await(() -> !reviewAction(page).isEnabled(), 5_000);
        approve(reviewAction(page));
        // Waiting on an empty reader task and then idling lets pending background work and its
        // main-thread results settle before the file is read.
        page.getReader().submit(() -> null).get();
        ServiceHarness.idle();
        JSONObject stored = new JSONObject(Files.readString(audits().toPath(), StandardCharsets.UTF_8));
        assertTrue(stored.getJSONObject(stored.keys().next()).isNull("approvedFingerprint"));
    }

    @Test
    public void withoutAnAccountOrForAStaleGenerationNoRowsShow() throws Exception {
        // With an empty reported account no rows are built and the list is hidden.
        seed("", FINGERPRINT);
        BandDetailsActivity page = page().get();
        page.getReader().submit(() -> null).get();
        ServiceHarness.idle();
        assertEquals(0, page.getStepReviews().getChildCount());
        assertEquals(View.GONE, page.getStepReviews().getVisibility());

        LocalPrefs.Editor imports = LocalPrefs.open(app, "health-import").edit();
        imports.put(ACCOUNT, "accountHash");
        imports.commit();
        // Once the account is set a load shows rows, and a further load moves the generation on. A
        // renderer holding the previous generation and an empty list must then be ignored, leaving
        // the rows shown.
        page.loadStepReviews();
        reviewAction(page);
        page.loadStepReviews();
        LoadedListRenderer stale = new LoadedListRenderer((byte) 2);
        stale.host = page;
        stale.items = List.of();
        stale.setGeneration$mibandoplusbridge_fly(page.getReviewGeneration() - 1);
        stale.run();
        assertTrue(page.getStepReviews().getChildCount() > 0);
        assertEquals(View.VISIBLE, page.getStepReviews().getVisibility());
    }

    private static HealthRecord sleep(String id, long startMs, long endMs) {
        return new HealthRecord(id, DEVICE, "sleep", startMs, endMs, null, 2, 1, "Asia/Shanghai", null, true,
                null, null, null, null, null, null, null, null, null, null);
    }

    /** Puts the records in the health queue as the history replay does; none: the queue is emptied. */
    private void queue(HealthRecord... records) throws Exception {
        try (HealthQueueDatabase database = new HealthQueueDatabase(app)) {
            // All rows are deleted first, so each call sets the whole queue; with no records the
            // queue is left empty.
            database.getWritableDatabase().delete("records", null, null);
            for (HealthRecord record : records) {
                HealthReplay.write(database.getWritableDatabase(), record, record.revision, record.toJson().toString());
            }
        }
    }

    private static String sleepLine(ActivityController<BandDetailsActivity> controller) throws Exception {
        // Pausing and resuming makes the page load the sleep line again, which is returned only
        // while visible and as null otherwise.
        controller.pause().resume();
        controller.get().getReader().submit(() -> null).get();
        ServiceHarness.idle();
        TextView line = controller.get().getSleepFragments();
        return line.getVisibility() == View.VISIBLE ? line.getText().toString() : null;
    }

    @Test
    public void theLastNightsSyncInterruptionsShow() throws Exception {
        seed(ACCOUNT, FINGERPRINT);
        ActivityController<BandDetailsActivity> controller = page();
        // The night starts 8 hours before DAY begins. Three snapshots with gaps of 1 and 30
        // minutes are reported as 3 interruptions, one unbroken 8-hour record as 0, and an empty
        // queue hides the line.
        long bedtime = DAY * 86_400_000L - 8 * HOUR;
        queue(sleep("n1", bedtime, bedtime + 2 * HOUR), sleep("n2", bedtime + 2 * HOUR + 60_000, bedtime + 5 * HOUR),
                sleep("n3", bedtime + 5 * HOUR + 30 * 60_000, bedtime + 8 * HOUR));
        assertEquals("本夜被同步打断 3 次（手环固件行为）", sleepLine(controller));
        queue(sleep("n1", bedtime, bedtime + 8 * HOUR));
        assertEquals("本夜同步稳定，检测到 0 次打断", sleepLine(controller));
        queue();
        assertEquals(null, sleepLine(controller));
    }

    @Test
    public void aNightSplitsAtMoreThan30MinutesAfterItsEnd() {
        // The records are given out of order. b starts exactly 30 minutes after a ends, so it
        // joins the first night, which ends at b's end. c starts 30 minutes and 1 ms after b ends,
        // so it opens a second night. The steps record belongs to neither.
        long end = 5 * HOUR;
        List<HealthRecord> records = new ArrayList<>(List.of(sleep("c", end + HOUR + 30 * 60_000 + 1, end + 2 * HOUR),
                sleep("a", 0, end), sleep("b", end + 30 * 60_000, end + HOUR)));
        records.add(new HealthRecord("s", DEVICE, "steps", end, end + 60_000, 80, null, 1, null, null, true,
                null, null, null, null, null, null, null, null, null, null));
        List<OHealthSleepPlan.Night> nights = OHealthSleepPlan.nights(records);
        assertEquals(2, nights.size());
        assertEquals(0, nights.get(0).bedtimeMs());
        assertEquals(end + HOUR, nights.get(0).wakeMs());
        assertEquals(2, nights.get(0).snapshots());
        assertEquals(1, nights.get(1).snapshots());
        assertEquals("c", nights.get(1).records().get(0).recordId);
    }
}
