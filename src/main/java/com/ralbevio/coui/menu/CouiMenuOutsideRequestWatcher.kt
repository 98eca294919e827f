/*
 * Loops over Main-pass pointer events and reports the position of each new press to the current
 * outside-request callback.
 */
package com.ralbevio.coui.menu

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

class CouiMenuOutsideRequestWatcher(
    private val currentOnOutsideRequestDelegate: MutableState<(Offset) -> Unit>,
) {
    suspend fun AwaitPointerEventScope.watch() {
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Main)
            // Only the first change that went from released to pressed counts, and moves and
            // releases are ignored. The delegate is read on every event, so the newest callback
            // runs.
            event.changes
                .firstOrNull { it.pressed && !it.previousPressed }
                ?.let { currentOnOutsideRequestDelegate.value(it.position) }
        }
    }
}
