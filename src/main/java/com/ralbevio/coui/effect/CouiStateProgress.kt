/*
 * Tracks an on/off flag and animates a spring toward 10000 or 0 each time the flag flips, exposing
 * the position scaled to 0..1. animate's end callback either runs a deferred release or reports
 * that the mask has fully hidden.
 */
package com.ralbevio.coui.effect

import androidx.compose.runtime.State
import com.ralbevio.coui.motion.CouiSpring

/** Spring-driven 0..1 progress; the spring itself runs on a 0..10000 scale. */
class CouiStateProgress(initial: Float = 0f) {
    private var active = initial > 0f
    private var pendingRelease = false
    private var onHidden: (() -> Unit)? = null
    private val spring: CouiSpring = CouiSpring(
        initial = initial * 10000f,
        onUpdate = {
            // A release requested early is deferred until the spring has passed 7000.
            if (pendingRelease && spring.position.floatValue > 7000f && spring.position.floatValue < 10000f) {
                pendingRelease = false
                animate(0f)
            }
        }
    )

    val progress = CouiStateProgressValue(spring)

    val value: Float get() = progress.value

    fun setActive(active: Boolean, preservePrimed: Boolean = false, onHidden: (() -> Unit)? = null) {
        // The callback is stored on every call, even when the flag is unchanged, so the latest one
        // is the one invoked.
        this.onHidden = onHidden
        val isActive = this.active
        val spring = this.spring
        if (isActive == active) {
            // If already inactive and at rest, hidden is reported straight away rather than
            // waiting for an animation end.
            if (!active && !spring.animation.isRunning && onHidden != null) {
                onHidden()
            }
            return
        }
        this.active = active

        // With preservePrimed, a release while the spring is still at or below 7000 is deferred. A
        // tap released at 3000 keeps climbing and turns back only after passing 7000.
        if (!active && preservePrimed && spring.animation.isRunning && spring.position.floatValue <= 7000f) {
            pendingRelease = true
        } else {
            pendingRelease = false
            animate(if (active) 10000f else 0f)
        }
    }

    fun animate(to: Float) {
        spring.animateTo(
            to,
            0.3f,
            visibilityThreshold = 0.3f,
            onActionEnd = {
                if (pendingRelease) {
                    pendingRelease = false
                    animate(0f)
                } else if (!active && spring.position.floatValue == 0f) {
                    onHidden?.invoke()
                }
            }
        )
    }

    fun dispose() {
        // These are cleared before cancelling, so any end reported by the cancel finds no pending
        // release and no callback.
        pendingRelease = false
        onHidden = null
        spring.cancel()
    }
}

/** The 0..1 progress of a [CouiStateProgress], read from its 0..10000 spring. */
class CouiStateProgressValue(private val spring: CouiSpring) : State<Float> {
    override val value: Float get() = spring.position.floatValue / 10000f
}
