/*
 * Receives spring updates for a SpotlightState and writes them back into its Compose state. Kind 0
 * sets position x, kind 1 sets y, and any other kind treats the value as progress on 0..10000,
 * derives the radius from it and finalizes the light when the value reaches 0. state must be set
 * before the animation's first frame.
 */
package com.ralbevio.coui.effect

import androidx.dynamicanimation.animation.DynamicAnimation
import kotlin.ranges.coerceIn

internal class SpotlightStateListener(private val kind: Byte) : DynamicAnimation.OnAnimationUpdateListener {
    lateinit var state: SpotlightState

    override fun onAnimationUpdate(animation: DynamicAnimation<*>?, value: Float, velocity: Float) {
        val stateLocal = state
        when (kind) {
            0.toByte() -> stateLocal.position =
                stateLocal.position.copy(x = value)

            1.toByte() -> stateLocal.position =
                stateLocal.position.copy(y = value)

            else -> {
                val targetRadius = stateLocal.endRadius

                // Maps the 0..10000 spring onto 0..1; for example, 2500 gives 0.25, and values
                // outside the range are clamped.
                val targetProgress = (value / 10000f).coerceIn(0f, 1f)
                stateLocal.progress = targetProgress

                if (value == 0f) {
                    // Finalize
                    stateLocal.radius = 0f
                    stateLocal.extinguishing = false
                    // Settles any unfinished position springs, so the next press starts from a
                    // resting position.
                    stateLocal.positionXAnimation.skipToEnd()
                    stateLocal.positionYAnimation.skipToEnd()
                } else {
                    val minRadius = stateLocal.startRadius
                    // Linear from startRadius to endRadius: with start 20, end 200 and progress
                    // 0.5 this gives 110.
                    stateLocal.radius = (minRadius + (targetRadius - minRadius) * targetProgress)

                    if (stateLocal.extinguishing && value > 0f) {
                        val extinguishProgress = 1f - stateLocal.progress
                        // While fading, the radius grows by up to twice endRadius: at progress 0.5
                        // with end 200 it adds 200, giving 310.
                        stateLocal.radius += (2f * targetRadius) * extinguishProgress
                    }

                    val x = (stateLocal.position.x * (stateLocal.bounds shr 32).toInt())
                    val y = (stateLocal.position.y * (stateLocal.bounds and 0xffffffffL).toInt())

                    // When the circle lies wholly outside the bounds, the progress spring jumps to
                    // its end instead of animating an unseen light. For example, x at 1200 px with
                    // radius 150 in a 1000 px wide area triggers this.
                    if (x - stateLocal.radius > (stateLocal.bounds shr 32).toInt() || x + stateLocal.radius < 0f
                        || y - stateLocal.radius > (stateLocal.bounds and 0xffffffffL).toInt() || y + stateLocal.radius < 0f) {
                        stateLocal.progressAnimation.skipToEnd()
                    }
                }
            }
        }
    }
}
