/*
 * Animates a FAB between an active state at its own position and a collapsed state shifted
 * horizontally onto another FAB, holding translation, scale and three flags in Compose state.
 * updateTarget drives it: a changed pair of rects resets everything at once, while a flip of the
 * target on the same layout starts two springs from the current values. When a spring settles
 * without being canceled, its end listener sets the remaining flags. finishCollapseIfOverlapped
 * can cut a collapse short, and surface turns the current state into a translated and scaled
 * CouiFloatingSurface, or a transparent one.
 */
package com.ralbevio.coui.navigation

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.dynamicanimation.animation.FloatValueHolder
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce

import com.ralbevio.coui.effect.CouiFloatingSurface
import com.ralbevio.coui.motion.CouiSpringUpdateListener

import kotlin.math.roundToInt

/**
 * Spring-driven collapse/expansion of a FAB towards the position of another FAB.
 *
 * The source is moved horizontally and scaled between 1 (active) and 0.5
 * (collapsed); the scale spring runs on a 10 000x value range.
 */
class CouiFabExpansion(initialActive: Boolean) {
    /**
     * Last (from, to) pair accepted by updateTarget, compared by value to tell a new layout from a
     * plain state flip.
     */
    private var layout: Pair<Rect, Rect>? = null
    var active: Boolean = initialActive
        private set
    /**
     * Translation that puts the collapsed FAB over the target. It is recomputed on every
     * updateTarget call whose rects are all non-empty.
     */
    private var hiddenTranslation = 0f

    private val translationXState = mutableFloatStateOf(0f)
    private val scaleState = mutableFloatStateOf(if (initialActive) 1f else 0.5f)

    private fun newTranslationAnimation(): SpringAnimation = SpringAnimation(FloatValueHolder()).apply {
        spring = SpringForce().apply {
            dampingRatio = 0.65f
            stiffness = 130.50717f
        }
        minimumVisibleChange = 0.001f
        addUpdateListener(CouiSpringUpdateListener(this@CouiFabExpansion, false))
        // Flags are committed only on an uncanceled settle, because this class also calls cancel()
        // when it resets or replaces a spring.
        addEndListener { _, canceled, _, _ ->
            if (!canceled && active) touchMotionEnabledState.value = true
            if (!canceled && !active) presentState.value = false
        }
    }

    private fun newScaleAnimation(): SpringAnimation = SpringAnimation(FloatValueHolder()).apply {
        spring = SpringForce().apply {
            dampingRatio = 0.65f
            stiffness = 130.50717f
        }
        addUpdateListener(CouiSpringUpdateListener(this@CouiFabExpansion, true))
        // During a collapse the FAB stays interactive until the scale spring settles, uncanceled,
        // at its collapsed value.
        addEndListener { _, canceled, _, _ ->
            if (!canceled && !active) interactiveState.value = false
        }
    }

    /**
     * Each time this class cancels a spring, it builds a fresh instance to replace it.
     */
    private var translationAnimation = newTranslationAnimation()
    private var scaleAnimation = newScaleAnimation()
    private val presentState = mutableStateOf(initialActive)
    private val interactiveState = mutableStateOf(initialActive)
    // Disabled as soon as a collapse starts; re-enabled only once the expanding
    // translation spring has settled.
    private val touchMotionEnabledState = mutableStateOf(initialActive)

    val present: Boolean get() = presentState.value
    val interactive: Boolean get() = interactiveState.value
    val touchMotionEnabled: Boolean get() = touchMotionEnabledState.value

    var translationX: Float
        get() = translationXState.floatValue
        set(value) {
            translationXState.floatValue = value
        }

    var scale: Float
        get() = scaleState.floatValue
        set(value) {
            scaleState.floatValue = value
        }

    /**
     * Ends a running collapse immediately once [position] reaches 1, jumping to
     * the hidden translation and removing the FAB.
     */
    fun finishCollapseIfOverlapped(position: Float) {
        val animation = translationAnimation
        // Only a collapse still in flight is cut short. A position below 1 lets the spring
        // continue.
        if (active || !animation.isRunning || position < 1f) return
        animation.cancel()
        translationAnimation = newTranslationAnimation()
        translationXState.floatValue = hiddenTranslation
        presentState.value = false
    }

    /**
     * Rounds the scale so that it maps [outputPx] onto a whole number of pixels.
     * Returns the raw scale when [outputPx] is not positive.
     */
    fun snappedScale(outputPx: Float): Float {
        // The negated comparison also sends NaN down this path, not only zero and negative sizes.
        if (!(outputPx > 0f)) return scaleState.floatValue
        val amount = scaleState.floatValue
        // For example, scale 0.73 and outputPx 48 give 35.04, which rounds to 35 and returns 35/48
        // ≈ 0.7292.
        return (amount * outputPx).roundToInt() / outputPx
    }

    /**
     * Applies the current translation and pixel-snapped scale to [surface], or
     * hides it once the FAB is no longer present.
     */
    fun surface(
        surface: CouiFloatingSurface,
    ): CouiFloatingSurface {
        val bounds = surface.bounds
        if (!presentState.value) {
            return surface.copy(alpha = 0f)
        }
        // Only the horizontal offset moves the bounds. The snapped scales use the width and height
        // of the unshifted bounds.
        val stableBounds = bounds.translate(Offset(translationXState.floatValue, 0f))
        return surface.copy(
            bounds = stableBounds,
            scaleX = snappedScale(bounds.right - bounds.left) * surface.scaleX,
            scaleY = snappedScale(bounds.bottom - bounds.top) * surface.scaleY,
        )
    }

    fun updateTarget(
        targetActive: Boolean,
        from: Rect,
        to: Rect,
        animate: Boolean,
    ) {
        // Any empty rect makes the call a no-op, leaving the layout and hiddenTranslation
        // untouched.
        if (from.width <= 0f || from.height <= 0f || to.width <= 0f || to.height <= 0f) return
        val nextLayout = from to to
        hiddenTranslation = (if (animate) from.left else from.right - to.width) - to.left
        // A new layout jumps straight to the end state with no animation.
        if (layout != nextLayout) {
            layout = nextLayout
            active = targetActive
            translationAnimation.cancel()
            scaleAnimation.cancel()
            translationAnimation = newTranslationAnimation()
            scaleAnimation = newScaleAnimation()
            translationXState.floatValue = if (targetActive) 0f else hiddenTranslation
            scaleState.floatValue = if (targetActive) 1f else 0.5f
            presentState.value = targetActive
            interactiveState.value = targetActive
            touchMotionEnabledState.value = targetActive
            return
        }

        if (active == targetActive) return
        active = targetActive
        presentState.value = true
        // Expanding makes the FAB interactive at once. Collapsing only disables touch motion at
        // once and leaves interactive to the scale spring's end listener.
        if (targetActive) interactiveState.value = true else touchMotionEnabledState.value = false
        // A spring that is still running keeps its current value, so a mid-flight reversal
        // continues smoothly instead of jumping.
        if (!translationAnimation.isRunning) {
            translationAnimation.setStartValue(translationXState.floatValue)
        }
        if (!scaleAnimation.isRunning) {
            // The scale spring works in units 10 000 times larger, so a scale of 0.5 starts at 5
            // 000.
            scaleAnimation.setStartValue(scaleState.floatValue * 10_000f)
        }
        scaleAnimation.animateToFinalPosition(if (targetActive) 10_000f else 5_000f)
        translationAnimation.animateToFinalPosition(if (targetActive) 0f else hiddenTranslation)
    }
}
