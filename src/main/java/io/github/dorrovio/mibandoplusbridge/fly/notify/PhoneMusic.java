package io.github.dorrovio.mibandoplusbridge.fly.notify;

import android.media.AudioManager;
import android.media.session.MediaController;

/**
 * The phone's own media session, when the notification listener has found one. Band music
 * requests go to it first; without one they fall to {@link NativeMusic}.
 */
public final class PhoneMusic {
    /** The active session's controller; null while none is known. */
    public static volatile MediaController listener;

    private PhoneMusic() {
    }

    /**
     * Returns false when no session is known. Keys as the band sends them: 0 play, 1 pause,
     * 3 previous, 4 next, 5 volume to the given percent; a refresh needs no key.
     */
    public static boolean handle(boolean refresh, int key, int volume) {
        MediaController controller = listener;
        if (controller == null) return false;
        if (refresh) return true;
        MediaController.TransportControls controls = controller.getTransportControls();
        switch (key) {
            case 0 -> controls.play();
            case 1 -> controls.pause();
            case 3 -> controls.skipToPrevious();
            case 4 -> controls.skipToNext();
            case 5 -> {
                MediaController.PlaybackInfo info = controller.getPlaybackInfo();
                if (info != null) controller.setVolumeTo(
                        Math.round(info.getMaxVolume() * volume / 100f), AudioManager.FLAG_SHOW_UI);
            }
            default -> {
            }
        }
        return true;
    }
}
