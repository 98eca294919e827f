/*
 * Holds the switch's loading animation state: four Compose float states, an easing curve, and
 * start and stop animator sets. The scale, alpha and thumb-scale accessors read and write their
 * states directly with no null checks, so each state must be assigned before first use; rotation
 * has no accessor and is reached through its field. animate builds a float animator that uses the
 * shared easing and passes each animated value to a callback.
 */
package com.ralbevio.coui.switch_;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.animation.PathInterpolator;

import androidx.compose.runtime.MutableFloatState;

import java.lang.invoke.VarHandle;

import kotlin.jvm.functions.Function1;

/**
 * Loading motion state for CouiSwitch.
 */
public final class CouiSwitchLoadingMotion {

    public MutableFloatState scaleState;

    public MutableFloatState rotationState;

    public MutableFloatState alphaState;

    public MutableFloatState thumbScaleState;

    public PathInterpolator easing;

    public AnimatorSet startAnimation;

    public AnimatorSet stopAnimation;

    public final float getScale() {
        return scaleState.getFloatValue();
    }

    public final void setScale(float value) {
        scaleState.setFloatValue(value);
    }

    public final float getAlpha() {
        return alphaState.getFloatValue();
    }

    public final void setAlpha(float value) {
        alphaState.setFloatValue(value);
    }

    public final float getThumbScale() {
        return thumbScaleState.getFloatValue();
    }

    public final void setThumbScale(float value) {
        thumbScaleState.setFloatValue(value);
    }

    /**
     * Returns the animator unstarted, so the caller decides when to start it and may add listeners
     * first.
     */
    public final ValueAnimator animate(float from, float to, long durationMillis, Function1 onUpdate) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(durationMillis);
        animator.setInterpolator(this.easing);
        // The callback receives the boxed Float produced by the ofFloat animator.
        ValueAnimator.AnimatorUpdateListener listener = a -> onUpdate.invoke(a.getAnimatedValue());
        // Publish the listener's state before handing it to the animator
        VarHandle.storeStoreFence();
        animator.addUpdateListener(listener);
        return animator;
    }
}
