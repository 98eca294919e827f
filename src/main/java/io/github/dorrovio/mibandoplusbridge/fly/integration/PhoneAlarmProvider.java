package io.github.dorrovio.mibandoplusbridge.fly.integration;

import android.os.Messenger;

/**
 * The clock app's pending alarm request: its reply messenger waits here until the band answers
 * an alarm operation (17/16), which the service sends back once.
 */
public final class PhoneAlarmProvider {
    public static volatile Messenger replyTo;

    private PhoneAlarmProvider() {
    }
}
