/*
 * Handles one voice event from the band, with the fields set by the caller before run. Kind 0 only
 * logs the length of a non-blank transcript. Any other kind treats text as a failure code and logs
 * it. It then picks a user message for that code, posts it as a phone notification when permission
 * allows, and sends the same message to the band as a notification sized to the current payload
 * limit. Both paths do nothing once the service has requested stop.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;

import io.github.dorrovio.mibandoplusbridge.fly.MainActivity;
import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.BandNotificationCommand;

import java.time.Instant;
import java.time.ZoneId;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;

/** Logs a voice transcript (kind 0) or reports a voice assistant failure (any other kind). */
public final class BandLiveVoiceTask implements Runnable {
    /**
     * Fixed at construction: 0 selects transcript logging and every other value selects the
     * failure path; service must be assigned before run, since run reads service.stopRequested
     * without a null check.
     */
    public final byte kind;
    public BandLiveService service;
    public String text;

    public BandLiveVoiceTask(byte kind) {
        this.kind = kind;
    }

    @Override public void run() {
        switch (kind) {
            case 0 -> {
                // Only the character count is logged, never the transcript itself; a null, empty
                // or whitespace-only transcript writes nothing.
                if (!service.stopRequested && text != null && !text.isBlank()) {
                    MacIds.line(service, "VOICE_TRANSCRIPT chars=" + text.length());
                }
            }
            default -> {
                if (!service.stopRequested) {
                    MacIds.line(service, "VOICE_ASSISTANT failed " + text);
                    String message;
                    // The constant goes on the left so a null text falls through to the generic
                    // message, which then ends in "null".
                    if ("VOICE_FORMAT".equals(text)) {
                        message = "\u8bf7\u5f00\u542f\u201c\u4fdd\u5b58\u539f\u59cb\u8bed\u97f3\u5e27\u201d\u540e\u91cd\u65b0\u8bf4\u4e00\u904d\uff0c\u5e76\u5bfc\u51fa\u65e5\u5fd7\u3002";
                    } else if ("VOICE_OGG".equals(text)) {
                        message = "\u8bed\u97f3\u5e27\u9700\u8981\u91cd\u65b0\u5c01\u88c5\uff0c\u8bf7\u5bfc\u51fa\u8c03\u8bd5\u65e5\u5fd7\u3002";
                    } else {
                        message = "\u8bed\u97f3\u52a9\u624b\u9700\u8981\u68c0\u67e5\uff1a" + text;
                    }
                    // Show the failure on the phone when notifications are allowed.
                    NotificationManager manager = service.getSystemService(NotificationManager.class);
                    if (manager != null) {
                        // Without the permission only a log line is written.
                        if (service.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                            MacIds.line(service, "VOICE_NOTIFICATION permission-required");
                        } else {
                            // Re-creating an existing channel id is allowed.
                            manager.createNotificationChannel(new NotificationChannel("band-voice-ai",
                                    "\u624b\u73af\u8bed\u97f3\u52a9\u624b", NotificationManager.IMPORTANCE_DEFAULT));
                            PendingIntent contentIntent = PendingIntent.getActivity(service, 0,
                                    new Intent(service, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            Notification.Builder builder = new Notification.Builder(service, "band-voice-ai")
                                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                                    .setContentTitle("\u624b\u73af AI").setContentText(message)
                                    .setStyle(new Notification.BigTextStyle().bigText(message))
                                    .setContentIntent(contentIntent).setAutoCancel(true);
                            // The id keeps the low 31 bits of the current milliseconds, so it is
                            // never negative; two failures in the same millisecond get the same
                            // id, and the later notification replaces the earlier one.
                            manager.notify((int) (System.currentTimeMillis() & 0x7fffffffL), builder.build());
                        }
                    }
                    // Also push the failure to the band as a notification.
                    try {
                        // The id is taken again rather than reused from the phone notification, so
                        // the two can differ; it also forms the band notification key
                        // "voice-ai-<id>".
                        int id = (int) (0x7fffffffL & System.currentTimeMillis());
                        XiaomiProto$Command command = BandNotificationCommand.post(service.getPackageName(),
                                "\u624b\u73af AI", "voice-ai-" + id, id, "\u624b\u73af AI", message, Instant.now(),
                                ZoneId.systemDefault());
                        // A limit of zero or less is taken to mean no usable band session, so
                        // nothing is sent and only a log line is written; otherwise fitToPayload
                        // shrinks the command to that limit first.
                        int payloadLimit = BandLiveService.notificationPayloadLimit();
                        if (payloadLimit > 0) {
                            BandLiveService.sendSessionCommand(BandNotificationCommand.fitToPayload(payloadLimit,
                                    command));
                        } else {
                            MacIds.line(service, "VOICE_ANSWER band-unavailable");
                        }
                    } catch (RuntimeException e) {
                        MacIds.line(service, "VOICE_ANSWER band-failed ".concat(e.getClass().getSimpleName()));
                    }
                }
            }
        }
    }
}
