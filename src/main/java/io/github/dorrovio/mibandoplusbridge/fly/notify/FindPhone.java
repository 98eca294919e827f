/*
 * Turns a find-phone request into one broadcast sent to a single package, logging the request
 * before it is sent.
 */
package io.github.dorrovio.mibandoplusbridge.fly.notify;

import android.content.Context;
import android.content.Intent;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;

/** Rings (start) or silences the phone through OHealth's find-phone handler. */
public final class FindPhone {
    public static final String ACTION = "io.github.dorrovio.mibandoplusbridge.fly.FIND_PHONE";

    private FindPhone() {
    }

    public static void dispatch(Context context, boolean start) {
        MacIds.line(context, "FIND_PHONE start=" + start);
        // setPackage limits delivery to that one package, and the start flag travels as the
        // boolean extra "start".
        context.sendBroadcast(new Intent(ACTION).setPackage("com.heytap.health").putExtra("start", start));
    }
}
