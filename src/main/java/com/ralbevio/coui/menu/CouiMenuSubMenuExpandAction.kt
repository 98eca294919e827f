/*
 * Animates the submenu's progress spring toward state.open, and does nothing when not expanded. On
 * opening, it returns the child list to the top, waits for the submenu layout, then moves the main
 * press indicator to item 0 using the progress that CouiMenuActivate stored. After closing, it
 * resets touch motion and the parent index.
 */
package com.ralbevio.coui.menu

import androidx.compose.animation.core.SpringSpec
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.gestures.stopScroll
import androidx.compose.runtime.snapshotFlow
import com.ralbevio.coui.effect.CouiStateProgress
import com.ralbevio.coui.motion.CouiTouchMotion
import kotlinx.coroutines.flow.first

internal class CouiMenuSubMenuExpandAction(
    private val expanded: Boolean,
    private val childScroll: ScrollState,
    private val state: SubMenuState,
    private val main: CouiMenuPanel,
    private val motion: CouiTouchMotion,
) {
    suspend fun run() {
        val progress = state.progress
        if (!expanded) return
        childScroll.stopScroll()
        if (state.open) {
            // This one-shot flag restarts the open animation from 0 and is then cleared.
            if (state.resetProgressOnEnter) {
                progress.snapTo(0f)
                state.resetProgressOnEnter = false
            }
            childScroll.scrollBy(-childScroll.value.toFloat())
            // This suspends until state.layout is non-null, so the spring starts only after
            // measurement.
            snapshotFlow { subMenuOpenScrollReady(state) }.first { it }
            // 接力按压进度：指示器移到第 0 项并沿用记录下的进度。
            if (state.transferredPressProgress > 0f) {
                val indicator = main.selection
                indicator.pressedIndicatorProgress.dispose()
                indicator.pressedIndex.value = null
                indicator.pressedIndicatorIndex.value = 0
                indicator.pressedIndicatorProgress = CouiStateProgress(state.transferredPressProgress)
                indicator.pressHandoff = true
                // Incrementing the session counter marks the replaced indicator progress as a new
                // session.
                indicator.pressedIndicatorSession.intValue++
            }
            // The stored value is cleared whether or not it was used, so a later open cannot reuse
            // it.
            state.transferredPressProgress = 0f
        }
        // A damping ratio of 1 gives a critically damped spring with no overshoot past 0 or 1.
        progress.animateTo(
            if (state.open) 1f else 0f,
            animationSpec = SpringSpec(
                dampingRatio = 1f,
                stiffness = 322.2728f,
                visibilityThreshold = 0.0001f,
            ),
        )
        // This runs only after the animation finishes, so if the animation is interrupted, entered
        // keeps its old value.
        state.entered = state.open
        if (state.open) return
        childScroll.scrollBy(-childScroll.value.toFloat())
        // 收起结束：复位触摸形变，并清除父项索引。
        motion.dragging = false
        motion.moved = false
        motion.scaleXSpring.snapTo(1f)
        motion.scaleYSpring.snapTo(1f)
        motion.translationXSpring.snapTo(0f)
        motion.translationYSpring.snapTo(0f)
        // mainNeedsDown is set only when a submenu was actually open, that is, when a parent index
        // was recorded.
        if (state.parentIndex != null) state.mainNeedsDown = true
        state.parentIndex = null
    }
}

/** The second level is measured and placed, so its open spring can start. */
internal fun subMenuOpenScrollReady(state: SubMenuState): Boolean = state.layout != null
