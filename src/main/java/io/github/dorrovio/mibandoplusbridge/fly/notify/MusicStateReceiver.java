/*
 * Receives music-state broadcasts, encodes each one into a band music command and stores it in
 * BandLiveService.lastMusic, replacing the earlier one, then logs its state and volume.
 */
package io.github.dorrovio.mibandoplusbridge.fly.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.BleV1Codec;
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService;

/**
 * OHealth's music state, published by the module (DexAnchors.publish): kept as the music command
 * the service answers the band's music request (18/0) with.
 */
public final class MusicStateReceiver extends BroadcastReceiver {
    public static final String ACTION = "io.github.dorrovio.mibandoplusbridge.fly.MUSIC_STATE";
    public static final String PACKAGE = "io.github.dorrovio.mibandoplusbridge.fly";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with any other action is ignored and leaves lastMusic unchanged.
        if (!ACTION.equals(intent.getAction())) return;
        // Missing int extras default to 0, and a missing title or artist arrives as null.
        int state = intent.getIntExtra("state", 0);
        int volume = intent.getIntExtra("volume", 0);
        BandLiveService.lastMusic = BleV1Codec.music(state, volume, intent.getStringExtra("title"),
                intent.getStringExtra("artist"), intent.getIntExtra("position", 0), intent.getIntExtra("duration", 0));
        MacIds.line(context, "MUSIC_STATE state=" + state + " volume=" + volume);
    }
}
