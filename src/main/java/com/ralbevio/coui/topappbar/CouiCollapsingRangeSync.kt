/*
 * Serves as a no-argument callback whose job is chosen by the classId given at construction. With
 * classId 0 it pushes the current expanded and collapsed heights into the shared
 * CouiCollapsingAppBarState and, if search mode is on, ends it and springs both pixel offsets back
 * to the state's restore offset, returning Unit. Any other classId returns the state's pixel
 * offset, limited to the collapsible range, as a Dp.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.dynamicanimation.animation.FloatValueHolder
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce

internal class CouiCollapsingRangeSync(
    private val classId: Byte,
) : Function0<Any> {
    @JvmField var state: CouiCollapsingAppBarState? = null
    @JvmField var density: Density? = null
    var expandedHeight: Dp = 0.dp
    var collapsedHeight: Dp = 0.dp

    override fun invoke(): Any {
        when (classId.toInt()) {
            0 -> {
                val state = state
                // The safe call also skips evaluating its arguments, so with a null state density
                // is never read and the call returns Unit without doing anything.
                state?.updateRange(density!!, false, expandedHeight, collapsedHeight)
                // Leaving search mode springs both offsets back to the stored restore offset
                if (state != null && state.searching) {
                    state.searching = false
                    val restoreOffset = state.restoreOffset
                    state.logicalOffset = restoreOffset
                    // Each spring is created once and stored on the state, so later calls reuse it
                    // and only retarget it.
                    var contentSnap = state.contentSnap
                    if (contentSnap == null) {
                        contentSnap = SpringAnimation(FloatValueHolder(state.contentOffsetPx))
                        val force = SpringForce(restoreOffset)
                        // A damping ratio of 1 lets the value settle on the target without
                        // overshooting it.
                        force.setDampingRatio(1.0f)
                        contentSnap.setSpring(force)
                        contentSnap.addUpdateListener { _, value, _ -> state.contentOffsetPx = value }
                        state.contentSnap = contentSnap
                    }
                    contentSnap.spring.setStiffness(631.65466f)
                    // Starting from the current offset means the spring begins where the value
                    // already is, even if it was still moving.
                    contentSnap.setStartValue(state.contentOffsetPx)
                    contentSnap.animateToFinalPosition(restoreOffset)
                    var snap = state.snap
                    if (snap == null) {
                        snap = SpringAnimation(FloatValueHolder(state.offsetPx))
                        val force = SpringForce(restoreOffset)
                        force.setDampingRatio(1.0f)
                        snap.setSpring(force)
                        snap.setMinimumVisibleChange(1.0f)
                        snap.addUpdateListener { _, value, _ -> state.offsetPx = value }
                        state.snap = snap
                    }
                    snap.spring.setStiffness(631.65466f)
                    snap.setStartValue(state.offsetPx)
                    snap.animateToFinalPosition(restoreOffset)
                }
                return Unit
            }
            else -> {
                val density = density!!
                // Current offset limited to the collapsible range, as Dp
                val range = with(density) { expandedHeight.roundToPx() - collapsedHeight.roundToPx() }
                // A collapsed height larger than the expanded one gives a negative range, and
                // clamping it to 0 keeps the bounds valid for coerceIn, which throws when max is
                // below min. Example: 112.dp and 56.dp at density 2 give 224 - 112 = 112 px, so an
                // offset of 150 px yields 56.dp and -10 px yields 0.dp.
                val maxOffset = if (range >= 0) range else 0
                return with(density) {
                    (state?.offsetPx ?: 0.0f).coerceIn(0.0f, maxOffset.toFloat()).toDp()
                }
            }
        }
    }
}
