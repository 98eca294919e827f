/*
 * Sizes the welcome video to cover the stage, scaling it evenly until both sides fill the stage so
 * the excess is cropped, then fades it in once its bounds are known. The last video size is kept
 * so onSizeChanged can redo the fit after a layout change. reveal runs only while the welcome is
 * active, and only once per pending flag.
 */
package io.github.dorrovio.mibandoplusbridge.fly.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

public final class WelcomeBackdrop extends FrameLayout {
    public WelcomeVideoView content;
    public FrameLayout stage;
    public boolean welcomeActive;
    public boolean revealPending;
    public int videoWidth;
    public int videoHeight;

    public WelcomeBackdrop(Context context) {
        super(context);
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (videoWidth > 0 && videoHeight > 0) {
            applyVideoBounds(videoWidth, videoHeight);
        }
    }

    public void applyVideoBounds(int width, int height) {
        WelcomeVideoView video = content;
        FrameLayout clip = stage;
        if (width <= 0 || height <= 0) {
            return;
        }
        videoWidth = width;
        videoHeight = height;
        int clipWidth = clip.getWidth();
        int clipHeight = clip.getHeight();
        // If the stage has not been laid out yet, the fit is retried on a later frame via post.
        if (clipWidth <= 0 || clipHeight <= 0) {
            post(() -> applyVideoBounds(width, height));
            return;
        }
        // Taking the larger ratio gives cover scaling: a 1920×1080 video in a 1080×1920 stage gets
        // max(0.5625, 1.78) ≈ 1.78 and becomes about 3413×1920.
        float scale = Math.max((float) clipWidth / width, (float) clipHeight / height);
        ViewGroup.LayoutParams bounds = video.getLayoutParams();
        bounds.width = Math.round(width * scale);
        bounds.height = Math.round(height * scale);
        video.setLayoutParams(bounds);
        if (welcomeActive) {
            reveal();
        }
    }

    public void reveal() {
        // revealPending makes the 220 ms fade happen once; later bound updates leave the alpha
        // alone.
        if (!revealPending) {
            return;
        }
        revealPending = false;
        content.animate()
                .alpha(1f)
                .setDuration(220)
                .setInterpolator(new FastOutSlowInInterpolator())
                .start();
    }
}
