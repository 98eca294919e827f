package io.github.dorrovio.mibandoplusbridge.fly.ui;

import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

/** The onboarding screen; the onboarding issue adds its steps. */
public class OnboardingActivity extends AppCompatActivity {
    /**
     * Sizes the welcome video to cover the stage, keeping the video's aspect ratio (the overflow is
     * cut off), centred. Nothing happens until both the stage and the video have a size.
     */
    public void fitVideo(FrameLayout stage, WelcomeVideoView video, int width, int height) {
        int stageWidth = stage.getWidth();
        int stageHeight = stage.getHeight();
        if (width <= 0 || height <= 0 || stageWidth <= 0 || stageHeight <= 0) return;
        float scale = Math.max(stageWidth / (float) width, stageHeight / (float) height);
        video.setLayoutParams(new FrameLayout.LayoutParams(
                Math.round(width * scale), Math.round(height * scale), Gravity.CENTER));
    }
}
