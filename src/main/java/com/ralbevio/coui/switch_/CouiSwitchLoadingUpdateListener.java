package com.ralbevio.coui.switch_;

import android.animation.ValueAnimator;

public final class CouiSwitchLoadingUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public CouiSwitchLoadingMotion motion;
    public final byte classId;

    public CouiSwitchLoadingUpdateListener(byte classId) {
        this.classId = classId;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // Class id 0 drives rotation and every other id drives alpha. motion must be set before the
        // first frame, and the Float cast assumes an ofFloat animator.
        CouiSwitchLoadingMotion motion = this.motion;
        switch (classId) {
            case 0:
                motion.rotationState.setFloatValue((Float) valueAnimator.getAnimatedValue());
                break;
            default:
                motion.alphaState.setFloatValue((Float) valueAnimator.getAnimatedValue());
                break;
        }
    }
}
