/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). The find-phone ring: ring raises the ring volume
 * to its maximum (keeping the user's), stopPlayRing ends the ring, setVolumeToOrigin puts the user's
 * volume back; calls lists them in order. */
package com.heytap.health.watch.commonsync.util;

import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

import standin.lsposed.LSPosedHost;

public class FindPhoneUtil {
    public static final FindPhoneUtil INSTANCE = new FindPhoneUtil();
    public final List<String> calls = new ArrayList<>();
    public boolean ringing;
    private int origin = -1;

    private static AudioManager audio() {
        return LSPosedHost.current.application.getSystemService(AudioManager.class);
    }

    public void ring() {
        calls.add("playRing");
        if (origin < 0) origin = audio().getStreamVolume(AudioManager.STREAM_RING);
        audio().setStreamVolume(AudioManager.STREAM_RING, audio().getStreamMaxVolume(AudioManager.STREAM_RING), 0);
        ringing = true;
    }

    public void stopPlayRing() {
        calls.add("stopPlayRing");
        ringing = false;
    }

    public void setVolumeToOrigin() {
        calls.add("setVolumeToOrigin");
        if (origin >= 0) audio().setStreamVolume(AudioManager.STREAM_RING, origin, 0);
        origin = -1;
    }
}
