/*
 * Tests the phone alarm path between the hooked AlarmAlert in the clock app and the band. With a
 * band linked, a ring reaches the band with its id, its time in seconds and its label. A snooze
 * reply from the band reaches the clock once, even when the band sends it twice. With no band
 * linked, the ring is logged as BAND_NOT_CONNECTED and no reply target is kept. The first test
 * registers the band, starts the live service and waits for its session before it starts the
 * module in the clock process.
 */
package io.github.dorrovio.mibandoplusbridge.fly.hook;

import android.app.Application;
import com.coloros.alarmclock.alert.Alarm;
import com.coloros.alarmclock.alert.AlarmAlert;
import io.github.dorrovio.mibandoplusbridge.fly.integration.PhoneAlarmProvider;
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService;
import io.github.dorrovio.mibandoplusbridge.fly.service.ServiceHarness;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$PhoneAlarmTarget;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import standin.lsposed.LSPosedHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static standin.StandInBand.msg;
import static standin.lsposed.LSPosedHost.call;

/** The phone's alarm on the band: the stand-in clock's ring goes to the band, the band's answer comes back. */
@RunWith(RobolectricTestRunner.class)
public class ClockAlarmJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clear() {
        AlarmAlert.INSTANCE.calls.clear();
        PhoneAlarmProvider.replyTo = null;
    }

    @Test
    public void aRingingAlarmGoesToTheBandAndItsSnoozeComesBackOnce() throws Exception {
        try (ServiceHarness service = new ServiceHarness()) {
            service.registerBand();
            BandLiveService.start(app);
            service.awaitSession();
            ModuleHarness.start(app, "com.coloros.alarmclock");
            // Today at 07:00 in the local zone, in epoch milliseconds.
            long seven = LocalDate.now().atTime(7, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            call(AlarmAlert.INSTANCE, "ring", new Alarm(7, seven, "起床"));
            XiaomiProto$PhoneAlarmTarget target = service.band.await(17, 16, 5_000).getSchedule().getPhoneAlarmOperation().getPhoneAlarm();
            assertEquals(7, target.getId());
            // The band receives the alert time in whole seconds, so the millisecond value is
            // divided by 1000.
            assertEquals(seven / 1000, target.getAlertTime());
            assertEquals("起床", target.getLabel());
            // The same reply frame is pushed twice; after the first push the clock has exactly
            // "ring 7" and "snooze 7".
            byte[] snooze = msg(1, 17, 2, 16, 19, msg(16, msg(1, 1, 2, msg(1, 7))));
            service.band.push(snooze);
            ServiceHarness.await(() -> AlarmAlert.INSTANCE.calls.size() == 2, 5_000);
            service.band.push(snooze);
            // Waiting for a second ALARM_FROM_BAND line proves the service also handled the
            // repeated frame before the clock is checked.
            ServiceHarness.await(() -> ShadowLog.getLogsForTag("OplusBandBridge").stream()
                    .filter(l -> l.msg.equals("ALARM_FROM_BAND op=1 id=7")).count() == 2, 5_000);
            // The service answers right after its log line: time for a wrong second answer to reach the clock.
            Thread.sleep(200);
            // Runs the main looper so that any answer posted for the repeated frame would be
            // delivered before the assertion.
            ServiceHarness.idle();
            assertEquals(List.of("ring 7", "snooze 7"), AlarmAlert.INSTANCE.calls);
        }
    }

    @Test
    public void withNoBandLinkedTheRingIsAnsweredSoAndNothingKept() throws Exception {
        // No ServiceHarness is opened here, so no band is linked when the clock rings.
        LSPosedHost host = ModuleHarness.start(app, "com.coloros.alarmclock");
        call(AlarmAlert.INSTANCE, "ring", new Alarm(7, 0L, "起床"));
        assertTrue(host.log.contains("OplusBandBridge: CLOCK_ALARM_RING id=7 status=BAND_NOT_CONNECTED"));
        assertNull(PhoneAlarmProvider.replyTo);
    }
}
