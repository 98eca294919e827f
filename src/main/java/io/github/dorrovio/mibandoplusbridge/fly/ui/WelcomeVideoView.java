/*
 * Plays a muted raw-resource video on a TextureView through a MediaPlayer. The player is created
 * only when the texture's surface becomes available, and torn down when that surface is destroyed.
 * Preparation is asynchronous: playWhenReady records the latest resume or pause so the prepared
 * callback can honour it. Video size changes are forwarded to sizeChanged on the main thread.
 */
package io.github.dorrovio.mibandoplusbridge.fly.ui;

import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import java.io.IOException;

public final class WelcomeVideoView extends FrameLayout {
    public interface OnVideoSizeChanged {
        void onSizeChanged(int width, int height);
    }

    /**
     * Size callbacks are posted here so they always run on the main thread, whatever thread the
     * player listener uses.
     */
    public final Handler main = new Handler(Looper.getMainLooper());
    public int rawResource;
    public boolean looping;
    public boolean released;
    public boolean completed;
    public MediaPlayer player;
    public Surface surface;
    public boolean prepared;
    /**
     * Starts true so the video plays on its own as soon as it is prepared.
     */
    public boolean playWhenReady = true;
    public OnVideoSizeChanged sizeChanged;

    public WelcomeVideoView(OnboardingActivity context) {
        super(context);
        TextureView texture = new TextureView(context);
        addView(texture, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(
                    SurfaceTexture surfaceTexture,
                    int width,
                    int height) {
                if (released) {
                    return;
                }
                surface = new Surface(surfaceTexture);
                open();
            }

            @Override
            public void onSurfaceTextureSizeChanged(
                    SurfaceTexture surfaceTexture,
                    int width,
                    int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(
                    SurfaceTexture surfaceTexture) {
                // Returning true tells TextureView it may release the SurfaceTexture itself; the
                // Surface wrapper is released in releasePlayer.
                releasePlayer();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });
    }

    public void open() {
        // Because of the surface check, a call made before a surface exists has no effect until
        // onSurfaceTextureAvailable calls open.
        if (released
                || player != null
                || rawResource == 0
                || surface == null) {
            return;
        }
        MediaPlayer next = new MediaPlayer();
        try (android.content.res.AssetFileDescriptor descriptor
                     = getResources().openRawResourceFd(rawResource)) {
            next.setDataSource(
                    descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(),
                    descriptor.getLength());
        } catch (IOException | RuntimeException error) {
            // A player whose data source cannot be set is released at once and player stays null,
            // so a later open can try again.
            next.release();
            return;
        }
        player = next;
        next.setSurface(surface);
        next.setLooping(looping);
        // Both channels are set to zero, so the video always plays silently.
        next.setVolume(0f, 0f);
        next.setOnPreparedListener(ready -> {
            if (released) {
                return;
            }
            prepared = true;
            if (playWhenReady) {
                ready.start();
            }
        });
        next.setOnCompletionListener(done -> {
            if (!looping && !released) {
                // Marks a non-looping video as finished so resume will not restart it.
                completed = true;
            }
        });
        next.setOnVideoSizeChangedListener((video, width, height) -> {
            // The callback is read once, so the posted runnable uses the listener that was set
            // when the size arrived.
            OnVideoSizeChanged callback = sizeChanged;
            if (callback != null) {
                main.post(() -> callback.onSizeChanged(width, height));
            }
        });
        next.prepareAsync();
    }

    public void resume() {
        if (completed) {
            return;
        }
        // playWhenReady is set even before preparation, so the prepared listener starts playback
        // when it fires.
        playWhenReady = true;
        if (prepared && player != null && !player.isPlaying()) {
            player.start();
        }
    }

    public void pause() {
        playWhenReady = false;
        if (prepared && player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public void releasePlayer() {
        prepared = false;
        if (player != null) {
            try {
                // stop throws IllegalStateException in some player states, such as before
                // preparation finishes; it is ignored so reset and release still run.
                player.stop();
            } catch (IllegalStateException ignored) {
            }
            player.reset();
            player.release();
            player = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }
}
