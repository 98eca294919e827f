/*
 * Runs a popup menu's open and close motion. animateTo drives three springs in parallel, for path
 * progress, scale and opacity, and keeps each as Compose state. frame reads them back as one
 * scale, alpha and translation. Translation appears only once path is set, and closing records the
 * last direction.
 */
package com.ralbevio.coui.menu

import androidx.compose.animation.core.AnimationState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class CouiMenuMotion {
    var visible by mutableStateOf(false)
    var inspecting = false
    private var closing = false
    var path by mutableStateOf<CouiMenuMotionPath?>(null)
    private var pathProgress by mutableStateOf(AnimationState(initialValue = 0f))
    private var scaleProgress by mutableStateOf(AnimationState(initialValue = 0f))
    private var opacityProgress by mutableStateOf(AnimationState(initialValue = 0f))

    suspend fun animateTo(expanded: Boolean) {
        // While inspecting, nothing animates and frame reports the fully shown menu.
        if (inspecting) return

        // A reopen counts as a reverse only while a close is running and scale is still 0.6 or
        // more with opacity at 0.15 or below; for example, scale 0.8 with opacity 0.1 restarts all
        // three springs from 0.
        val reverse = expanded && closing && scaleProgress.value >= 0.6f && opacityProgress.value <= 0.15f
        closing = !expanded
        // Rebuilding each state keeps only the current value, so every spring starts from rest
        // rather than carrying the old velocity.
        pathProgress = AnimationState(initialValue = if (reverse) 0f else pathProgress.value)
        scaleProgress = AnimationState(initialValue = if (reverse) 0f else scaleProgress.value)
        opacityProgress = AnimationState(initialValue = if (reverse) 0f else opacityProgress.value)
        val target = if (expanded) 1f else 0f
        // coroutineScope suspends until all three springs finish, and cancelling the caller
        // cancels all of them.
        coroutineScope {
            launch {
                pathProgress = pathProgress.animateMenuSpring(
                    target,
                    if (expanded) OpenPathSpring else ClosePathSpring,
                )
            }
            launch {
                scaleProgress = scaleProgress.animateMenuSpring(
                    target,
                    if (expanded) CouiMenuOpenScaleSpring else CloseScaleSpring,
                )
            }
            launch {
                opacityProgress = opacityProgress.animateMenuSpring(
                    target,
                    if (expanded) CouiMenuOpenOpacitySpring else CloseOpacitySpring,
                )
            }
        }
    }

    val frame: CouiMenuMotionFrame
        get() {
            if (inspecting) {
                return CouiMenuMotionFrame(scale = 1f, alpha = 1f, translation = Offset.Zero)
            }
            val currentPath = path
            val offset = if (currentPath == null) {
                Offset.Zero
            } else {
                val t = pathProgress.value
                val inverseT = 1f - t
                // This is a cubic Bézier whose end point is the origin, so its t³ term drops out:
                // the offset is start at t = 0 and zero at t = 1, and at t = 0.5 the weights are
                // 0.125, 0.375 and 0.375.
                currentPath.start * (inverseT * inverseT * inverseT) +
                        currentPath.control1 * (3f * inverseT * inverseT * t) +
                        currentPath.control2 * (3f * inverseT * t * t)
            }
            // Scale is only kept from going negative, so a bouncy open may pass 1, while alpha is
            // held within 0..1.
            return CouiMenuMotionFrame(
                scale = scaleProgress.value.coerceAtLeast(0f),
                alpha = opacityProgress.value.coerceIn(0f, 1f),
                translation = offset,
            )
        }
}
