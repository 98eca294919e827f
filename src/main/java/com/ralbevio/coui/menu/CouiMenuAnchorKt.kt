/*
 * Publishes the position of one pressed pointer on the anchor while it stays down. Each event is
 * read at the Initial pass to set the position, then at the Final pass to clear it once that
 * pointer lifts or disappears.
 */
package com.ralbevio.coui.menu

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput

/**
 * 记录当前按下的触摸点位置到 [CouiMenuAnchor.pendingTouchPosition]，抬起或取消后清空。
 */
fun Modifier.couiMenuAnchor(anchor: CouiMenuAnchor): Modifier =
    pointerInput(Unit) {
        try {
            awaitPointerEventScope {
                var trackedId: androidx.compose.ui.input.pointer.PointerId? = null
                while (true) {
                    // Initial pass: 始终先于 clickable 执行，确保 position 可用
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    // A new press is adopted only while nothing is tracked, so a second finger
                    // never replaces the first.
                    if (trackedId == null) {
                        trackedId = event.changes.firstOrNull { it.changedToDownIgnoreConsumed() }?.id
                    }
                    val change = event.changes.firstOrNull { it.id == trackedId }
                    anchor.pendingTouchPosition = change?.position

                    // Final pass: 等本次事件分发完毕后再判断指针是否已抬起
                    awaitPointerEvent(PointerEventPass.Final)
                    // A null change also covers events with no tracked pointer.
                    if (change == null || !change.pressed) {
                        trackedId = null
                        anchor.pendingTouchPosition = null
                    }
                }
            }
        } finally {
            // Clears the position when the input coroutine is cancelled.
            anchor.pendingTouchPosition = null
        }
    }
