/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). The watch music listener: the phone's music service
 * (mMusicService), the watch's media keys and volume steps, and what it sends the watch. */
package com.heytap.health.watch.music;

import android.media.AudioManager;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import standin.lsposed.LSPosedHost;

public class MusicControlListener {
    public static final MusicControlListener INSTANCE = new MusicControlListener();
    public final MusicService mMusicService = new MusicService(this);
    /** What went to the watch: "total state volume title artist position duration" or "close". */
    public final List<String> sent = new ArrayList<>();

    private static AudioManager audio() {
        return LSPosedHost.current.application.getSystemService(AudioManager.class);
    }

    public void adjustVolume(int direction) {
        audio().adjustStreamVolume(AudioManager.STREAM_MUSIC,
                direction > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
    }

    public void dispatchMediaKeyEvent(int keyCode) {
        audio().dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        audio().dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        mMusicService.playing = keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                || (keyCode != KeyEvent.KEYCODE_MEDIA_PAUSE && mMusicService.playing);
    }

    public void responseTotalInfo(int state, int volume, String title, String artist, int position, int duration) {
        sent.add("total " + state + " " + volume + " " + title + " " + artist + " " + position + " " + duration);
    }

    public void sendMusicCloseInfo() {
        sent.add("close");
    }
}
