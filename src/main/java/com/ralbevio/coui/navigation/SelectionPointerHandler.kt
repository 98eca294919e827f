/*
 * Adapts the shared pointer-selection tracker into a pointer input handler. Each run gets fresh
 * gesture state, and the shown preview is restored to the real selection when the run ends.
 */
package com.ralbevio.coui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.jvm.internal.Ref

private class SelectionPointerHandler(
    private val currentSelectedIndex: MutableState<Int>,
    private val previewSelection: MutableIntState,
    private val itemBounds: Map<Int, Rect>,
    private val onSelect: MutableState<(Int) -> Unit>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // These refs are created per run, so a restarted handler never carries half a gesture
        // over.
        val pointerDownIndex = Ref.ObjectRef<Int?>()
        val previewIndex = Ref.ObjectRef<Int?>()
        val activePointerId = Ref.ObjectRef<PointerId?>()
        try {
            awaitPointerEventScope {
                trackPointerSelection(
                    activePointerId = activePointerId,
                    pointerDownIndex = pointerDownIndex,
                    previewIndex = previewIndex,
                    previewSelection = previewSelection,
                    itemBounds = itemBounds,
                    currentOnSelect = onSelect
                )
            }
        } finally {
            // The tracker loop only ends by cancellation or an exception. This reset therefore
            // drops any uncommitted drag preview whenever the handler stops.
            previewSelection.intValue = currentSelectedIndex.value
        }
    }
}
