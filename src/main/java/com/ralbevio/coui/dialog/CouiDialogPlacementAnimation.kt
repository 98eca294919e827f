/*
 * Drives the dialog's show and hide motion. runDialogVisibilityMotion prepares the start state and
 * the shared retained and motionStarted flags, then calls animateDialogPlacement. That function
 * picks a slide for Bottom placement and a fade with scale for every other placement.
 */
package com.ralbevio.coui.dialog

import android.graphics.Point
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationResult
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Returns the result of the translation or opacity animation. The scale animation is launched in
 * the caller's scope, so its result is not returned.
 */
private suspend inline fun CoroutineScope.animateDialogPlacement(
    placement: CouiDialogPlacement,
    visible: Boolean,
    hostView: View,
    translation: Animatable<Float, AnimationVector1D>,
    opacity: Animatable<Float, AnimationVector1D>,
    scale: Animatable<Float, AnimationVector1D>
): AnimationResult<Float, AnimationVector1D> {
    val easing = if (visible) CouiDialogDefaults.enterEasing else CouiDialogDefaults.exitEasing
    return if (placement == CouiDialogPlacement.Bottom) {
        val targetValue = if (visible) {
            0f
        } else {
            val point = Point()
            // The hide target is the display height, which moves the dialog fully below the
            // screen. This throws if the view has no display.
            checkNotNull(hostView.display).getSize(point)
            point.y.toFloat()
        }
        translation.animateTo(
            targetValue = targetValue,
            animationSpec = tween(250, easing = easing)
        )
    } else {
        if (visible) {
            // Only showing scales, from 0.8 to 1. Hiding leaves the scale where it is and only
            // fades.
            launch { scale.animateTo(1f, tween(250, easing = easing)) }
        }
        opacity.animateTo(
            targetValue = if (visible) 1f else 0f,
            animationSpec = tween(
                durationMillis = if (visible) 250 else 150,
                easing = easing
            )
        )
    }
}

// On first show, snaps the dialog to its start state once the window has been measured,
// then runs the enter or exit motion and clears the retained state after hiding.
private suspend fun runDialogVisibilityMotion(
    visible: Boolean?,
    scale: Animatable<Float, AnimationVector1D>,
    opacity: Animatable<Float, AnimationVector1D>,
    translation: Animatable<Float, AnimationVector1D>,
    retained: MutableState<Boolean>,
    windowSize: MutableState<IntSize>,
    motionStarted: MutableState<Boolean>,
    placement: CouiDialogPlacement,
    hostView: View
) {
    if (visible == null) return
    if (visible) {
        val firstShow = !retained.value
        retained.value = true
        // Suspends until the window has a measured height, because the snapped translation start
        // needs that height.
        snapshotFlow { windowSize.value }.first { it.height > 0 }
        if (firstShow) {
            scale.snapTo(0.8f)
            opacity.snapTo(0f)
            translation.snapTo(windowSize.value.height.toFloat())
        }
        // Waits one frame so the snapped start values are drawn before any animation moves them.
        withFrameNanos { }
        motionStarted.value = true
    } else if (!motionStarted.value) {
        retained.value = false
        return
    }
    // coroutineScope also waits for the launched scale animation before the flags below are reset.
    coroutineScope {
        animateDialogPlacement(placement, visible, hostView, translation, opacity, scale)
    }
    if (!visible) {
        retained.value = false
        motionStarted.value = false
    }
}
