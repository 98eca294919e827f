/*
 * Runs the menu popup's expand and collapse side effects: it resets scroll, plays the open or
 * close motion, and shows or hides the scroll bar. Each effect follows the expanded flag given at
 * construction.
 */
package com.ralbevio.coui.menu

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.gestures.stopScroll
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first

class CouiMenuPopupExpandEffect(
    private val expanded: Boolean,
    private val scrollState: ScrollState,
    private val motion: CouiMenuMotion,
    private val scrollBar: CouiMenuScrollBar,
) {
    // 展開時停止捲動並捲回頂端
    suspend fun resetScroll() {
        if (expanded) {
            // Stopping first keeps a running fling from moving the list after it jumps back to
            // offset 0.
            scrollState.stopScroll()
            scrollState.scrollBy(-scrollState.value.toFloat())
        }
    }

    suspend fun animateMotion() {
        // Skips the close animation when the menu is already hidden.
        if (!expanded && !motion.visible) {
            return
        }
        if (expanded) {
            motion.visible = true
            // Suspends until the path is set, and only then animates open.
            snapshotFlow(couiMenuPopupVisibleFlow(motion)).first { it }
        }
        motion.animateTo(expanded)
        if (!expanded) {
            // Clearing path makes the next open wait for a new path.
            motion.visible = false
            motion.path = null
        }
    }

    suspend fun runScrollBar() {
        if (!expanded) {
            scrollBar.alpha.snapTo(0f)
            return
        }
        // collectLatest cancels the work for an older value as soon as a new one arrives.
        snapshotFlow(couiMenuScrollBarFlow(scrollBar)).collectLatest(couiMenuScrollBarCollector(scrollBar, true))
    }
}

/** True once the position provider has laid out the motion path, so the open motion can start. */
internal fun couiMenuPopupVisibleFlow(motion: CouiMenuMotion): () -> Boolean = { motion.path != null }
