package io.github.dorrovio.mibandoplusbridge.fly.notify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandInBand.field;
import static standin.StandInBand.msg;

import android.Manifest;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import io.github.dorrovio.mibandoplusbridge.fly.integration.HostNotifyProvider;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.BandNotificationCommand;
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService;
import io.github.dorrovio.mibandoplusbridge.fly.service.ServiceHarness;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Notification3;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;


/** Notifications and calls reaching the band, run as the app runs them: the service harness, the stand-in band, the listener bound as the system binds it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    private final ServiceHarness harness = new ServiceHarness();
    private ListenerHarness notifications;

    @After
    public void close() {
        if (notifications != null) notifications.close();
        harness.close();
    }

    /**
     * The band is registered before the service starts so the service finds it, and awaitSession
     * returns the service once its session is open.
     */
    private BandLiveService session() throws Exception {
        harness.registerBand();
        BandLiveService.start(harness.app);
        return harness.awaitSession();
    }

    /**
     * Filters what the band has received so far by type, subtype and an extra predicate. The list
     * holds only commands already delivered at the moment of the call.
     */
    private List<XiaomiProto$Command> sent(int type, int subtype, Predicate<XiaomiProto$Command> which) {
        return harness.band.received.stream()
                .filter(c -> c.getType() == type && c.getSubtype() == subtype && which.test(c)).toList();
    }

    /** The first command of (type, subtype) that matches, the fake clock moving 50 ms a poll (the coalescer's gate). */
    private XiaomiProto$Command awaitSent(int type, int subtype, Predicate<XiaomiProto$Command> which) {
        ServiceHarness.await(() -> {
            // Without this step fake time would stand still, a post held back by the coalescer's
            // 350 ms spacing would never be released, and the wait would time out.
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            return !sent(type, subtype, which).isEmpty();
        }, 20_000);
        // Filters again once the wait succeeds and returns the earliest match, so later duplicates
        // do not change the result.
        return sent(type, subtype, which).get(0);
    }

    private static XiaomiProto$Notification3 card(XiaomiProto$Command command) {
        // A card sits three messages deep inside the notification command.
        return command.getNotification().getNotification2().getNotification3();
    }

    @Test
    public void aPostReachesTheBandAndItsRemovalDismissesIt() throws Exception {
        session();
        notifications = new ListenerHarness(harness.app.getPackageName());
        notifications.post(1, "Anna", "lunch?");
        // The card's key is kept so that the dismissal can be matched to it.
        XiaomiProto$Notification3 card = card(awaitSent(7, 0, c -> true));
        assertEquals(harness.app.getPackageName(), card.getPackage());
        assertEquals("Anna", card.getTitle());
        assertEquals("lunch?", card.getBody());
        // Cancelling through the harness reports the removal to the listener, which must produce a
        // 7/1 dismissal carrying the same key as the card.
        notifications.cancel(1);
        XiaomiProto$Command dismissal = awaitSent(7, 1, c -> true);
        assertEquals(card.getKey(), dismissal.getNotification().getNotificationDismiss().getNotificationId().getKey());
    }

    @Test
    public void theHostsSwitchTurnedOffTakesTheListenersNotificationsOffTheBand() throws Exception {
        session();
        notifications = new ListenerHarness(harness.app.getPackageName());
        notifications.post(1, "Anna", "lunch?");
        // The key is read before the policy changes so that the later dismissal can be tied to
        // this card.
        String key = card(awaitSent(7, 0, c -> true)).getKey();
        // OHealth's policy as the module hands it over: the main switch off.
        Bundle policy = new Bundle();
        policy.putBoolean("main", false);
        policy.putStringArray("open", new String[] {harness.app.getPackageName()});
        policy.putStringArray("closed", new String[0]);
        // The app's package is listed under open, yet the main switch being false still withdraws
        // the card already shown.
        harness.app.getContentResolver().call(HostNotifyProvider.URI, "policySnapshot", null, policy);
        XiaomiProto$Command dismissal = awaitSent(7, 1, c -> true);
        assertEquals(key, dismissal.getNotification().getNotificationDismiss().getNotificationId().getKey());
    }

    @Test
    public void postsWhileTheBandIsAwayAreHeldAndReplayedOnceWhenItsSessionOpens() throws Exception {
        BandLiveService service = session();
        notifications = new ListenerHarness(harness.app.getPackageName());
        // Dropping the link and waiting for commands to become null puts the following posts in a
        // moment when no session exists. awaitReady lets the band link again afterwards.
        harness.band.dropLink();
        ServiceHarness.await(() -> service.commands == null, 10_000);
        harness.socket.awaitReady();
        notifications.post(2, "Ben", "away");
        XiaomiProto$Command chat = BandNotificationCommand.post("com.example.chat", "Chat", "k1", 1, "hi", "there",
                Instant.EPOCH, ZoneOffset.UTC);
        // The same command is held twice. The second falls inside the key window, so it must
        // complete without a second send.
        CompletableFuture<Void> first = BandLiveService.holdNotification(service, chat);
        CompletableFuture<Void> repeat = BandLiveService.holdNotification(service, chat);
        // A 2000-character package makes the command too large to hold, so its future fails and a
        // NOTIFY_DROP line is logged.
        CompletableFuture<Void> tooLarge = BandLiveService.holdNotification(service, BandNotificationCommand.post(
                "x".repeat(2000), "X", "k2", 2, "big", "", Instant.EPOCH, ZoneOffset.UTC));
        awaitSent(7, 0, c -> card(c).getTitle().equals("Ben"));
        awaitSent(7, 0, c -> card(c).getTitle().equals("hi"));
        ServiceHarness.await(() -> first.isDone() && repeat.isDone() && tooLarge.isDone(), 10_000);
        // Two links are the original link plus a single reconnection, over which both held posts
        // are replayed.
        assertEquals(2, harness.band.links);
        // The repeat within the key window is not sent again; the one that can't fit is dropped.
        assertEquals(1, sent(7, 0, c -> card(c).getTitle().equals("hi")).size());
        assertTrue(first.isDone() && !first.isCompletedExceptionally() && !repeat.isCompletedExceptionally());
        assertTrue(tooLarge.isCompletedExceptionally());
        assertTrue(ShadowLog.getLogsForTag("OplusBandBridge").stream().anyMatch(l -> l.msg.contains("NOTIFY_DROP reason=too-large")));
    }

    @Test
    public void callsReachTheBandRingingInCallAndEnded() throws Exception {
        // The permission and the callsEnabled preference are set before the session starts. The
        // wait on gate.enabled confirms that the call monitor picked them up.
        shadowOf(harness.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        harness.app.getSharedPreferences("notification-settings", 0).edit().putBoolean("callsEnabled", true).commit();
        BandLiveService service = session();
        ServiceHarness.await(() -> service.calls.gate.enabled, 5_000);
        TelephonyManager telephony = harness.app.getSystemService(TelephonyManager.class);
        XiaomiProto$Command ring;
        // The gate is held while it sends and while its sends' completions run: a completion that waits for it
        // keeps no other send out of the queue.
        synchronized (service.calls.gate) {
            // The ringing state is produced while this thread holds the gate, so every send it
            // triggers runs under that lock.
            shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
            ring = awaitSent(7, 0, c -> card(c).getCallState() == 1);
            // The band's ack arrives meanwhile; its completion waits for the gate.
            Thread.sleep(500);
            // Sends from a second thread while the gate is still held. If the send path waited for
            // the gate, join would give up after 5 s and the thread would still be alive.
            Thread send = new Thread(() -> service.commands.send(ring));
            send.start();
            send.join(5_000);
            assertFalse(send.isAlive());
        }
        XiaomiProto$Notification3 ringing = card(ring);
        // The ringing card carries the fixed call title and CALL_PACKAGE rather than the package
        // of any app.
        assertEquals("来电", ringing.getTitle());
        assertEquals(BandNotificationCommand.CALL_PACKAGE, ringing.getPackage());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Going off-hook updates the card to call state 2 with the in-call title. Going idle then
        // sends a 7/1 dismissal addressed to CALL_PACKAGE.
        assertEquals("通话中", card(awaitSent(7, 0, c -> card(c).getCallState() == 2)).getTitle());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        XiaomiProto$Command end = awaitSent(7, 1, c -> true);
        assertEquals(BandNotificationCommand.CALL_PACKAGE,
                end.getNotification().getNotificationDismiss().getNotificationId().getPackage());
    }

    @Test
    public void theBandGetsAnAppsIconAfterAskingForIt() throws Exception {
        session();
        String pkg = harness.app.getPackageName();
        shadowOf(harness.app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(Color.BLUE));
        // The band takes the upload in 200-byte chunks.
        harness.band.on(22, 0, (band, command) -> band.push(msg(1, 22, 2, 0, 24, msg(2, msg(4, 0, 5, 200)))));
        // The band asks for the icon of pkg with a 7/16 request, and the 7/15 reply names that
        // package three fields deep.
        harness.band.push(msg(1, 7, 2, 16, 9, msg(16, msg(1, pkg))));
        XiaomiProto$Command reply = awaitSent(7, 15, c -> true);
        assertEquals(pkg, new String(field(field(field(reply.toByteArray(), 9), 14), 1), StandardCharsets.UTF_8));
        // 16 x 16 pixels in RGB565.
        harness.band.push(msg(1, 7, 2, 15, 9, msg(15, msg(1, 0, 2, 1, 3, 16))));
        XiaomiProto$Command upload = awaitSent(22, 0, c -> true);
        // 16 x 16 pixels at 2 bytes each make 512 bytes, so the wait ends once the uploaded chunks
        // add up to that.
        ServiceHarness.await(() -> harness.band.uploads.stream().mapToInt(b -> b.length).sum() >= 512, 10_000);
        ByteArrayOutputStream icon = new ByteArrayOutputStream();
        for (byte[] chunk : harness.band.uploads) icon.write(chunk);
        // 512 bytes cut at the band's 200-byte chunk size give 200, 200 and a remainder of 112.
        assertEquals(List.of(200, 200, 112), harness.band.uploads.stream().map(b -> b.length).toList());
        // The upload command announces an MD5, which must equal the digest of the chunks joined in
        // order.
        assertArrayEquals(field(field(field(upload.toByteArray(), 24), 1), 2),
                MessageDigest.getInstance("MD5").digest(icon.toByteArray()));
    }
}
