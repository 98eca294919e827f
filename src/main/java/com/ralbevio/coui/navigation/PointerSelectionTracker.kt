/*
 * Tracks one pointer gesture at a time over a set of item bounds. A tracked pointer id, the index
 * touched at down, and a pending preview index live in shared refs. `trackPointerSelection`
 * updates the preview while the pointer drags across items. On release or cancel,
 * `finishSelection` picks the item to select, calls the callback and clears the refs for the next
 * gesture.
 */
package com.ralbevio.coui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerId
import com.ralbevio.coui.motion.isCouiTouchCancelled
import kotlin.jvm.internal.Ref

internal suspend fun AwaitPointerEventScope.trackPointerSelection(
    activePointerId: Ref.ObjectRef<PointerId?>,
    pointerDownIndex: Ref.ObjectRef<Int?>,
    previewIndex: Ref.ObjectRef<Int?>,
    previewSelection: MutableIntState,
    itemBounds: Map<Int, Rect>,
    currentOnSelect: MutableState<(Int) -> Unit>
) {
    // Never returns on its own, so only cancellation of the calling coroutine ends it.
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Main)
        if (event.isCouiTouchCancelled()) {
            finishSelection(
                pending = previewIndex,
                downIndex = pointerDownIndex,
                active = activePointerId,
                previewSelection = previewSelection,
                itemBounds = itemBounds,
                currentOnSelect = currentOnSelect,
                cancelled = true,
                pointerPosition = null
            )
            // The refs were cleared, so the next event starts a new gesture.
            continue
        }

        val changes = event.changes
        // Prefers the tracked pointer while it is pressed, then any pressed pointer, then the
        // tracked pointer even if released. With no candidate, the event is skipped.
        val change = changes.firstOrNull { it.id == activePointerId.element }?.takeIf { it.pressed }
            ?: changes.firstOrNull { it.pressed }
            ?: changes.firstOrNull { it.id == activePointerId.element }
            ?: continue

        val pressed = change.pressed
        val position = change.position
        // With no tracked pointer this is the gesture's first event, so only the down index is
        // recorded. Later, pressed movement onto a different item updates the preview.
        if (activePointerId.element == null) {
            pointerDownIndex.element = position.hit(itemBounds)
        } else if (pressed && position != change.previousPosition) {
            val index = position.hit(itemBounds)
            if (index != null && previewSelection.intValue != index) {
                previewSelection.intValue = index
                previewIndex.element = index
            }
        }

        // The tracked pointer may switch here to another pressed pointer.
        activePointerId.element = change.id

        if (!pressed) {
            finishSelection(
                pending = previewIndex,
                downIndex = pointerDownIndex,
                active = activePointerId,
                previewSelection = previewSelection,
                itemBounds = itemBounds,
                currentOnSelect = currentOnSelect,
                cancelled = false,
                pointerPosition = position
            )
        }
        // All changes are consumed, including those of untracked pointers.
        changes.forEach { it.consume() }
    }
}

// Decides which item the gesture selects once the pointer is released or the touch is cancelled.
private fun finishSelection(
    pending: Ref.ObjectRef<Int?>,
    downIndex: Ref.ObjectRef<Int?>,
    active: Ref.ObjectRef<PointerId?>,
    previewSelection: MutableIntState,
    itemBounds: Map<Int, Rect>,
    currentOnSelect: MutableState<(Int) -> Unit>,
    cancelled: Boolean,
    pointerPosition: Offset?
) {
    // Example: down on 1, with 0 shown. Tapping 1 and releasing there fails the first branch
    // because released equals down. The pending index is null, so the else branch selects 1.
    // Dragging instead to 2 and releasing there sets pending and preview to 2. The else branch is
    // skipped, so 2 is selected. A cancel keeps a pending index only when it equals the preview.
    val preview = previewSelection.intValue
    var target = pending.element
    val down = downIndex.element
    val releasedIndex = pointerPosition?.hit(itemBounds)
    if (!cancelled && releasedIndex != null && releasedIndex != down && releasedIndex != preview) {
        target = releasedIndex
    } else if (target == null || target != preview) {
        target = if (!cancelled && releasedIndex != null && releasedIndex == down && releasedIndex != preview) {
            releasedIndex
        } else {
            null
        }
    }
    if (target != null) {
        previewSelection.intValue = target
        currentOnSelect.value(target)
    }
    // Clearing all three refs makes the next event count as a fresh down.
    active.element = null
    pending.element = null
    downIndex.element = null
}

// Index of the first item whose bounds contain this position.
private fun Offset.hit(itemBounds: Map<Int, Rect>): Int? =
    itemBounds.entries.firstOrNull { it.value.contains(this) }?.key
