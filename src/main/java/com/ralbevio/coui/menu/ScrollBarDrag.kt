/*
 * Runs a drag on the thumb. A drag starts only when a single pointer goes down inside the visible
 * thumb. The gesture loop listens on the Initial pass and consumes every change. It sends rounded
 * vertical deltas into an unlimited channel. A coroutine in the given scope reads that channel
 * inside one scroll session. While the drag lasts, dragging stays true, which keeps the auto-hide
 * from fading the bar.
 */
package com.ralbevio.coui.menu

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlin.math.roundToInt
import com.ralbevio.coui.motion.isCouiTouchCancelled
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/** Tracks a drag on the scrollbar thumb and forwards vertical deltas to a collector coroutine. */
internal suspend fun AwaitPointerEventScope.handleScrollBarDrag(
    scrollBar: CouiMenuScrollBar,
    couiScope: CoroutineScope,
) {
    val down = awaitFirstDown(pass = PointerEventPass.Initial)
    // On multi-touch or a miss, the down is left unconsumed for the content.
    if (currentEvent.changes.count { it.pressed } != 1 || !scrollBar.contains(down.position)) return

    down.consume()
    scrollBar.dragging = true
    val dragDeltas = Channel<Int>(Channel.UNLIMITED)
    val dragCollector = couiScope.launch {
        dragDeltas.collectScrollDrag(scrollBar)
    }
    var lastY = down.position.y
    var completed = false
    try {
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val tracked = event.changes.firstOrNull { it.id == down.id }
            event.changes.forEach { it.consume() }
            if (event.isCouiTouchCancelled()) break
            val pressedCount = event.changes.count { it.pressed }
            if (pressedCount > 1 || tracked == null) break
            if (!tracked.pressed) {
                completed = true
                break
            }

            // lastY moves by the rounded step, so remainders carry over. Example: 0.4 rounds to 0
            // and is not sent; a later 0.8 rounds to 1.
            val delta = (tracked.position.y - lastY).roundToInt()
            if (delta != 0) {
                dragDeltas.trySend(delta)
                lastY += delta
            }
        }
    } finally {
        // Closing the channel ends the collector's loop once the queued deltas are read.
        scrollBar.dragging = false
        dragDeltas.close()
        // Normal completion must drain deltas queued before the finger lifted.
        if (!completed) dragCollector.cancel()
    }
}

/** Scrolls the list by the thumb deltas it receives, mapped from the track onto the scroll range. */
internal suspend fun Channel<Int>.collectScrollDrag(scrollBar: CouiMenuScrollBar) {
    val scroll = scrollBar.scroll
    scroll.scroll {
        for (delta in this@collectScrollDrag) {
            // Example: bar height 400, thumb 200 and maxValue 384 give a track of 200, so a delta
            // of 10 scrolls 19.2 pixels.
            val track = (scrollBar.coordinates?.size?.height ?: 0) - scrollBar.bounds.height()
            if (track > 0) scrollBy(delta.toFloat() * scroll.maxValue / track)
        }
    }
}
