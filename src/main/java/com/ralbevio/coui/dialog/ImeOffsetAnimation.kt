/*
 * Tweens the offset to the target unless visibility is false, so both null and true run the
 * animation.
 */
package com.ralbevio.coui.dialog

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.tween

private suspend inline fun Animatable<Float, AnimationVector1D>.animateImeOffset(
    visible: Boolean?,
    target: Float,
    duration: Int,
    easing: Easing
) {
    if (visible != false) {
        animateTo(
            targetValue = target,
            animationSpec = tween(durationMillis = duration, easing = easing)
        )
    }
}
