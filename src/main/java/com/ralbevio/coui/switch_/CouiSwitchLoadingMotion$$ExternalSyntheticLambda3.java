package com.ralbevio.coui.switch_;

import android.animation.ValueAnimator;

public final class CouiSwitchLoadingMotion$$ExternalSyntheticLambda3 implements ValueAnimator.AnimatorUpdateListener {
    public CouiSwitchLoadingMotion f$0;
    public final byte $r8$classId;

    public CouiSwitchLoadingMotion$$ExternalSyntheticLambda3(byte classId) {
        $r8$classId = classId;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // Class id 0 drives rotation and every other id drives alpha. f$0 must be set before the
        // first frame, and the Float cast assumes an ofFloat animator.
        CouiSwitchLoadingMotion motion = this.f$0;
        switch ($r8$classId) {
            case 0:
                motion.rotation$delegate.setFloatValue((Float) valueAnimator.getAnimatedValue());
                break;
            default:
                motion.alpha$delegate.setFloatValue((Float) valueAnimator.getAnimatedValue());
                break;
        }
    }
}
