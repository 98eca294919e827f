/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). The phone's music as the watch music listener sees
 * it: the player's track and state; onRequestTotalInfo answers the watch with all of it. */
package com.heytap.health.watch.music;

import android.media.AudioManager;

import standin.lsposed.LSPosedHost;

public class MusicService {
    private final MusicControlListener listener;
    public boolean playing;
    public String title = "";
    public String artist = "";
    public int position;
    public int duration;

    MusicService(MusicControlListener listener) {
        this.listener = listener;
    }

    public void onRequestTotalInfo() {
        AudioManager audio = LSPosedHost.current.application.getSystemService(AudioManager.class);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100
                / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        LSPosedHost.call(listener, "responseTotalInfo", playing ? 1 : 2, volume, title, artist, position, duration);
    }

    /** The player stopped: the watch is told the music closed. */
    public void close() {
        playing = false;
        LSPosedHost.call(listener, "sendMusicCloseInfo");
    }
}
