package com.ralbevio.coui.switch_;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.animation.PathInterpolator;

import androidx.compose.runtime.ParcelableSnapshotMutableFloatState;

import com.hchen.himiuix.widget.MiuixSwitch$$ExternalSyntheticLambda0;

import java.lang.invoke.VarHandle;

import kotlin.jvm.functions.Function1;

/**
 * Loading motion state for CouiSwitch.
 */
public final class CouiSwitchLoadingMotion {

    /**
     * Each delegate holds one animated float as Compose snapshot state. Writes made from animator
     * callbacks are therefore seen by composables that read the value.
     */
    public ParcelableSnapshotMutableFloatState scale$delegate;

    public ParcelableSnapshotMutableFloatState rotation$delegate;

    public ParcelableSnapshotMutableFloatState alpha$delegate;

    public ParcelableSnapshotMutableFloatState thumbScale$delegate;

    public PathInterpolator easing;

    public AnimatorSet startAnimation;

    public AnimatorSet stopAnimation;

    /**
     * Builds an animator from 'from' to 'to' but does not start it. The current easing is read at
     * call time, so it must be set before calling.
     */
    public final ValueAnimator animate(float from, float to, long durationMillis, Function1 onUpdate) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(durationMillis);
        animator.setInterpolator(this.easing);
        MiuixSwitch$$ExternalSyntheticLambda0 listener = new MiuixSwitch$$ExternalSyntheticLambda0((byte) 3);
        listener.f$0 = onUpdate;
        // Publish the listener's state before handing it to the animator
        VarHandle.storeStoreFence();
        animator.addUpdateListener(listener);
        return animator;
    }
}
