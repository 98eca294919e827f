/*
 * Moves a switch thumb with springs and publishes the result as Compose state: translation,
 * fraction, stretch and a settled counter. animateToggle and snap drive the toggle spring between
 * the two endpoints. drag and attach drive the drag springs during a touch gesture. In RTL the
 * endpoints swap, so enabled sits at 0. drag and toggle are lateinit and must be assigned before
 * any method runs.
 */
package com.ralbevio.coui.switch_

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

import com.ralbevio.coui.motion.CouiSpring

import kotlin.math.abs

class CouiSwitchMotion(
    travel: Float,
    rtl: Boolean,
    onCommit: (Boolean) -> Unit,
) {
    var travel = travel
    var rtl: Boolean = rtl
    var onCommit: (Boolean) -> Unit = onCommit
    lateinit var drag: CouiSwitchDrag
    lateinit var toggle: CouiSpring
    var translation by mutableFloatStateOf(0f)
    var fraction by mutableFloatStateOf(0f)
    var stretch by mutableFloatStateOf(1f)
    var settled by mutableIntStateOf(0)
    var completedAttachment: Boolean? = null
    var observed: Boolean = true

    /**
     * Setting the phase to Idle makes any later drag or attach call return early until a new
     * gesture sets Drag.
     */
    fun animateToggle(enabled: Boolean) {
        drag.phase = CouiSwitchDrag.Phase.Idle
        drag.horizontal.cancelComplete()
        drag.vertical.cancelComplete()
        // From rest, the animation starts at the position on screen. While running, it continues
        // from the spring's current state.
        if (!toggle.animation.isRunning) {
            toggle.snapTo(translation)
        }
        toggle.animateTo(
            endpoint(enabled),
            0.4f,
            0.3f,
            onPositionChanged = { value -> updatePosition(value, true) },
            onActionEnd = { updatePosition(toggle.position.floatValue, false) },
        )
    }

    fun snap(enabled: Boolean) {
        toggle.cancelComplete()
        drag.phase = CouiSwitchDrag.Phase.Idle
        drag.horizontal.cancelComplete()
        drag.vertical.cancelComplete()
        toggle.snapTo(endpoint(enabled))
        translation = endpoint(enabled).toInt().toFloat()
        fraction = if (enabled) 1f else 0f
        stretch = 1f
    }

    fun drag(x: Float, y: Float) {
        if (drag.phase != CouiSwitchDrag.Phase.Drag) return
        drag.deltaSatisfied = drag.deltaSatisfied ||
            abs(x - drag.downX) >= 4f ||
            abs(y - drag.downY) >= 4f
        // The thumb follows the finger offset from its start, clamped to the track. For example,
        // start 10, downX 50, x 70 and travel 40 give 30.
        val target = (drag.start + x - drag.downX).coerceIn(0f, drag.travel)
        val delta = abs(target - drag.horizontal.position.floatValue)
        // While the spring is at rest, moves under 1px are ignored, so a still finger does not
        // restart it.
        if (delta < 0.01f || (!drag.horizontal.animation.isRunning && delta < 1f)) return
        drag.horizontal.animateTo(
            target,
            0.3f,
            0f,
            onPositionChanged = drag.onPositionChanged,
            initialVelocity = if (drag.horizontal.animation.isRunning) null else 0f,
        )
    }

    fun attach(velocityX: Float, velocityY: Float) {
        val vertical = drag.vertical
        val horizontal = drag.horizontal
        if (drag.phase != CouiSwitchDrag.Phase.Drag) return
        val start = horizontal.position.floatValue
        val truncatedX = velocityX.toInt().toFloat()
        val truncatedY = velocityY.toInt().toFloat()
        // Nearest end: with travel 40, a start of 15 gives 0 and a start of 25 gives 40.
        val attachStart = if (abs(start) <= abs(drag.travel - start)) 0f else drag.travel
        val target = when {
            // A fling decides only after the finger moved at least 4px. Horizontal is checked
            // first, so velocityX -1200 ends at 0 whatever velocityY is.
            abs(truncatedX) >= 1000f && drag.deltaSatisfied -> if (truncatedX > 0f) drag.travel else 0f
            abs(truncatedY) >= 1000f && drag.deltaSatisfied -> if (truncatedY > 0f) drag.travel else 0f
            else -> attachStart
        }
        // The phase is Idle while the springs are cancelled and becomes Attach only afterwards, so
        // a finishAttachment reached during cancellation returns early.
        drag.phase = CouiSwitchDrag.Phase.Idle
        horizontal.cancelComplete()
        vertical.cancelComplete()
        drag.phase = CouiSwitchDrag.Phase.Attach
        if (abs(target - start) < 1f) {
            drag.finishAttachment()
            return
        }
        drag.horizontal.animateTo(
            target,
            0.4f,
            0.2f,
            onPositionChanged = drag.onPositionChanged,
            initialVelocity = velocityX.coerceIn(-1000f, 1000f),
            onActionEnd = drag::finishAttachment,
        )
        // The vertical spring starts and ends at 0, so only the fling velocity moves it. Both
        // springs end in finishAttachment.
        vertical.snapTo(0f)
        drag.vertical.animateTo(0f, 0.4f, 0.2f, initialVelocity = velocityY.coerceIn(-1000f, 1000f), onActionEnd = drag::finishAttachment)
    }

    // Commits the side the thumb came to rest on once the drag springs have settled.
    fun commitAttachment() {
        stretch = 1f
        // Comparisons bind before !=, so rtl inverts the result. travel.toInt() / 2 is integer
        // division: with travel 40 and translation 25 the result is true, or false with rtl.
        val completed = translation >= travel.toInt() / 2 != rtl
        completedAttachment = completed
        onCommit(completed)
        // Bumped on each commit so observers see a change even when the side repeats.
        settled++
    }

    fun updatePosition(value: Float, settling: Boolean) {
        translation = value.toInt().toFloat()
        // Settling keeps the unrounded value for fraction and stretch; otherwise the truncated
        // translation is used.
        val raw = if (settling) value else translation
        // With travel 40 and raw 10, progress is 0.25, or 0.75 in RTL.
        val progress = if (rtl) 1f - raw / this.travel else raw / this.travel
        fraction = progress.coerceIn(0f, 1f)
        // Stretch rises to 1.3 at about a third of the travel, then falls back to 1.
        stretch = if (settling) {
            // progress 0.5 gives about 1.23. progress is not clamped, so overshooting to 1.1 gives
            // about 0.95.
            if (progress < 0.34725848f) 1f + progress / 0.34725848f * 0.29999995f
            else 1.3f - (progress - 0.34725848f) / 0.65274155f * 0.29999995f
        } else {
            1f
        }
    }

    /**
     * With travel 40, enabled maps to 40 and disabled to 0, and RTL swaps them.
     */
    fun endpoint(enabled: Boolean) = if (enabled != rtl) travel else 0f
}
