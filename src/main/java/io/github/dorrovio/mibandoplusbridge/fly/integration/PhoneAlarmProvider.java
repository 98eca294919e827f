package io.github.dorrovio.mibandoplusbridge.fly.integration;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Messenger;

import io.github.dorrovio.mibandoplusbridge.fly.HostIdentity;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.BandScheduleCommand;
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService;

/**
 * The clock app's pending alarm request: its reply messenger waits here until the band answers
 * an alarm operation (17/16), which the service sends back once. The module in the clock calls
 * call("ring") with the ringing alarm (id, alertTime in epoch ms, label) and its messenger
 * (replyTo): the alarm goes to the band and status is "sent", or without a linked band
 * BAND_NOT_CONNECTED and nothing is kept.
 */
public final class PhoneAlarmProvider extends ContentProvider {
    public static final Uri URI = Uri.parse("content://io.github.dorrovio.mibandoplusbridge.fly.phone-alarm");
    public static volatile Messenger replyTo;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"ring".equals(method) || extras == null) return null;
        if (!HostIdentity.uidHas(Binder.getCallingUid(), getContext(), "com.coloros.alarmclock")) {
            throw new SecurityException("ALARM_CALLER_NOT_CLOCK");
        }
        Bundle reply = new Bundle();
        try {
            BandLiveService.sendWatchCommand(BandScheduleCommand.phoneAlarm(extras.getInt("id"),
                    (int) (extras.getLong("alertTime") / 1000), extras.getString("label")));
            replyTo = extras.getParcelable("replyTo", Messenger.class);
            reply.putString("status", "sent");
        } catch (IllegalStateException e) {
            reply.putString("status", e.getMessage());
        }
        return reply;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
