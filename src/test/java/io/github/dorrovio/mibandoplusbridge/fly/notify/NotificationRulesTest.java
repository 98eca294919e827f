/*
 * Tests the pieces the notification and call jobs rest on, with no band connected. These are
 * NotifyFlow's expiry of held items and its key-repeat window, the service coalescer's pacing and
 * key limit, PhoneCallGate's choice of phase, LiveCommandQueue.cancelUnsent, and the listener's
 * package and DND filters. Timing is checked with explicit millisecond timestamps or the
 * Robolectric fake clock. idleService() stops the coordinator, so the coalescer drains only when a
 * test runs the drain task itself.
 */
package io.github.dorrovio.mibandoplusbridge.fly.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import io.github.dorrovio.mibandoplusbridge.fly.protocol.BandNotificationCommand;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.LiveCommandQueue;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.LiveCommandQueue$Work;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.SppDiagnosticClient;
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService;
import io.github.dorrovio.mibandoplusbridge.fly.service.ServiceHarness;
import io.github.dorrovio.mibandoplusbridge.fly.service.ServiceRunnable;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/** The rules the notification and call jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class NotificationRulesTest {
    private final ServiceHarness harness = new ServiceHarness();
    private ListenerHarness notifications;

    @After
    public void close() {
        if (notifications != null) notifications.close();
        harness.close();
    }

    /**
     * Every post shares one package, so coalescer keys have the form com.example.chat, a newline,
     * then the key, as the coalescer test looks them up.
     */
    private static XiaomiProto$Command post(String key) {
        return BandNotificationCommand.post("com.example.chat", "Chat", key, 1, "hi", "", Instant.EPOCH, ZoneOffset.UTC);
    }

    /** The service as the host creates it, no band registered; its coordinator stopped so nothing drains on its own. */
    private BandLiveService idleService() {
        harness.controller = Robolectric.buildService(BandLiveService.class).create();
        BandLiveService service = harness.controller.get();
        // shutdownNow leaves queued work sitting in the coalescer, where tests can inspect pending
        // and posted directly.
        service.coordinator.shutdownNow();
        return service;
    }

    @Test
    public void heldCallsExpireAfter15SecondsOthersAfter60AtTheLimit() {
        NotifyFlow held = new NotifyFlow(new ArrayList<NotifyReplay.Held>());
        // Both items are held at 1000 ms. A call expires at 1000 + 15000 = 16000 and the other
        // item at 1000 + 60000 = 61000, each exactly at its limit.
        NotifyReplay.Held call = new NotifyReplay.Held(post("c"), true, 1000);
        NotifyReplay.Held other = new NotifyReplay.Held(post("o"), false, 1000);
        ((ArrayList<NotifyReplay.Held>) held.block).addAll(List.of(call, other));
        // One millisecond before the limit nothing expires. At 16000 only the call goes, and its
        // future fails.
        assertEquals(0, held.expire(15_999));
        assertEquals(1, held.expire(16_000));
        assertTrue(call.done.isCompletedExceptionally());
        assertEquals(0, held.expire(60_999));
        assertEquals(1, held.expire(61_000));
        assertTrue(other.done.isCompletedExceptionally());
    }

    @Test
    public void aKeyRepeatsOnlyAfterTwoSeconds() {
        NotifyFlow keys = new NotifyFlow(new HashMap<String, Long>());
        // The first sighting is at 1000. At 3000, exactly 2000 ms later, the key is still a
        // repeat, and only at 3001 does it pass.
        assertTrue(keys.first("k", 1000));
        assertFalse(keys.first("k", 3000));
        assertTrue(keys.first("k", 3001));
    }

    @Test
    public void theCoalescerPostsAtMostEvery350MsAndKeepsThe128LatestKeys() {
        BandLiveService service = idleService();
        // 130 distinct keys are queued before any drain, which is more than the 128 the posted map
        // keeps.
        for (int i = 0; i < 130; i++) service.enqueueOrdinaryNotification(post("k" + i));
        // The drain task is built by hand and pointed at the service, because the stopped
        // coordinator will not run it.
        ServiceRunnable drain = new ServiceRunnable((byte) 5);
        drain.service = service;
        drain.run();
        assertEquals(1, service.notifyCoalescer.posted.size());
        // 349 ms after the first post is still inside the spacing. One more millisecond reaches
        // 350 and lets the second post through.
        ShadowSystemClock.advanceBy(Duration.ofMillis(349));
        drain.run();
        assertEquals(1, service.notifyCoalescer.posted.size());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        drain.run();
        assertEquals(2, service.notifyCoalescer.posted.size());
        // 128 more runs, each 350 ms apart, post the rest, for 130 posts in all. The posted map
        // keeps the newest 128, so k0 and k1 are gone and k2 remains.
        for (int i = 2; i < 130; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(350));
            drain.run();
        }
        assertEquals(128, service.notifyCoalescer.posted.size());
        assertFalse(service.notifyCoalescer.posted.containsKey("com.example.chat\nk1"));
        assertTrue(service.notifyCoalescer.posted.containsKey("com.example.chat\nk2"));
    }

    @Test
    public void ringingOutranksACallAndALineFirstSeenOffHookIsACall() {
        // enabled and connected are set by hand, so the test drives the gate only through apply
        // and reconcile.
        PhoneCallGate gate = new PhoneCallMonitor(harness.app).gate;
        gate.enabled = true;
        gate.connected = true;
        // Each map is copied into a HashMap because Map.of is immutable. A line first seen
        // off-hook yields phase 3.
        gate.apply(new HashMap<>(Map.of(1, PhoneCallGate.State.OFFHOOK)));
        gate.reconcile();
        assertEquals(3, gate.phase);
        // With one line off-hook and another ringing, the phase becomes 2: ringing takes
        // precedence.
        gate.apply(new HashMap<>(Map.of(1, PhoneCallGate.State.OFFHOOK, 2, PhoneCallGate.State.RINGING)));
        gate.reconcile();
        assertEquals(2, gate.phase);
        // A known idle line that goes off-hook is an outgoing call.
        gate.apply(new HashMap<>(Map.of(3, PhoneCallGate.State.IDLE)));
        gate.apply(new HashMap<>(Map.of(3, PhoneCallGate.State.OFFHOOK)));
        gate.reconcile();
        assertEquals(4, gate.phase);
    }

    @Test
    public void cancelUnsentFailsOnlyWhatWasNotWritten() throws Exception {
        // The work list is filled directly, and one entry is marked written by hand to stand for a
        // command already on the wire.
        LiveCommandQueue queue = new LiveCommandQueue(new SppDiagnosticClient(harness.app));
        LiveCommandQueue$Work written = new LiveCommandQueue$Work(post("a"), null, -1, -1, false);
        written.written = true;
        LiveCommandQueue$Work waiting = new LiveCommandQueue$Work(post("b"), null, -1, -1, false);
        queue.work.addAll(List.of(written, waiting));
        // Only the entry not yet written is removed and failed. The written one stays queued with
        // its future still open.
        queue.cancelUnsent(true);
        assertEquals(List.of(written), queue.work);
        assertFalse(written.future.isDone());
        // The failure surfaces as an ExecutionException whose cause carries CALL_CANCELLED.
        try {
            waiting.future.get();
            throw new AssertionError("not cancelled");
        } catch (ExecutionException cancelled) {
            assertEquals("CALL_CANCELLED", cancelled.getCause().getMessage());
        }
    }

    @Test
    public void theListenerSendsOnlyAllowedPackagesAndNothingUnderDnd() {
        BandLiveService service = idleService();
        // No packages are allowed, so the post never reaches the coalescer.
        notifications = new ListenerHarness();
        notifications.post(1, "Anna", "lunch?");
        assertTrue(service.notifyCoalescer.pending.isEmpty());
        notifications.allow(harness.app.getPackageName());
        NotificationManager manager = harness.app.getSystemService(NotificationManager.class);
        shadowOf(manager).setNotificationPolicyAccessGranted(true);
        // With the app allowed but the filter at PRIORITY, the post is suppressed and logged as
        // NOTIFY_SUPPRESSED_DND.
        manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        notifications.post(2, "Ben", "quiet");
        assertTrue(service.notifyCoalescer.pending.isEmpty());
        assertTrue(ShadowLog.getLogsForTag("OplusBandBridge").stream().anyMatch(l -> l.msg.contains("NOTIFY_SUPPRESSED_DND")));
        // Back at ALL, only the new post reaches pending; the earlier suppressed one is not added
        // back.
        manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        notifications.post(3, "Cleo", "hello");
        assertEquals(1, service.notifyCoalescer.pending.size());
    }
}
