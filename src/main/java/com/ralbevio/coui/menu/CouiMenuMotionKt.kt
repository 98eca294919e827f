/*
 * Defines the opening and closing springs for the menu, a helper that runs one spring and returns
 * a settled state, and the composable that creates a motion for each inspection mode. Each spring
 * is built from a period and a bounce, and CouiMenuMotion.animateTo uses the helper.
 */
package com.ralbevio.coui.menu

import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animateTo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalInspectionMode
import kotlin.math.PI
import kotlin.math.abs

internal val OpenPathSpring = menuSpring(period = 0.29f, bounce = 0.13f)
internal val CouiMenuOpenScaleSpring = menuSpring(period = 0.4f, bounce = 0.2f)
internal val CouiMenuOpenOpacitySpring = menuSpring(period = 0.27f)
internal val ClosePathSpring = menuSpring(period = 0.26f)
internal val CloseScaleSpring = menuSpring(period = 0.21f)
internal val CloseOpacitySpring = menuSpring(period = 0.23f)

private fun menuSpring(
    period: Float,
    bounce: Float = 0f,
): SpringSpec<Float> {
    // Stiffness from the oscillation period, (2π / period)², and damping ratio from the bounce.
    val omega = (2.0 * PI / period).toFloat()
    // For period 0.29 and bounce 0.13, omega ≈ 21.67, stiffness ≈ 469.4 and the damping ratio is
    // 0.87; a bounce of zero gives a critically damped spring.
    return SpringSpec(
        dampingRatio = 1f - bounce,
        stiffness = omega * omega,
        visibilityThreshold = 1.0000001e-6f,
    )
}

internal suspend fun AnimationState<Float, AnimationVector1D>.animateMenuSpring(
    target: Float,
    animationSpec: SpringSpec<Float>,
): AnimationState<Float, AnimationVector1D> {
    // The animation stops early once value and velocity are both within 0.001 of rest at the
    // target, instead of waiting for the much smaller visibility threshold.
    animateTo(targetValue = target, animationSpec = animationSpec) {
        if (
            abs(value - target) < 0.001f &&
            abs(this.typeConverter.convertFromVector(velocityVector)) < 0.001f
        ) {
            cancelAnimation()
        }
    }
    // Returns a fresh state pinned at the target with zero velocity, so the stored value is
    // exactly target even after the early stop; a cancelled caller throws before it gets here.
    return AnimationState(
        typeConverter = typeConverter,
        initialValue = target,
        initialVelocityVector = AnimationVector(0f),
        lastFrameTimeNanos = lastFrameTimeNanos,
        finishedTimeNanos = finishedTimeNanos,
        isRunning = isRunning,
    )
}

@Composable
internal fun rememberCouiMenuMotion(expanded: Boolean): CouiMenuMotion {
    val inspecting = LocalInspectionMode.current
    // A change in inspection mode builds a new motion; the popup drives it (CouiMenuPopupExpandEffect).
    val motion = remember(inspecting) {
        // Setting inspecting up front makes animateTo return at once and makes frame report the
        // fully shown menu.
        CouiMenuMotion().also { it.inspecting = inspecting }
    }
    return motion
}
