/*
 * Handles key events for one selectable item, selecting it when Enter or Space is released.
 */
package com.ralbevio.coui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

private class KeySelectionHandler(
    private val currentSelectedIndex: MutableState<Int>,
    private val index: Int,
    private val onSelect: MutableState<(Int) -> Unit>
) : Function1<KeyEvent, Boolean> {
    /**
     * Returns true to mark the event as handled, which happens only on a matching key release.
     */
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val nativeKeyEvent = keyEvent.nativeKeyEvent
        // Only a released Enter (66) or Space (62) key selects the item.
        if (keyEvent.type != KeyEventType.KeyUp ||
            (nativeKeyEvent.keyCode != android.view.KeyEvent.KEYCODE_SPACE && nativeKeyEvent.keyCode != android.view.KeyEvent.KEYCODE_ENTER)
        ) {
            return false
        }
        // Re-pressing the already selected item calls no callback, yet still returns true so the
        // key is consumed.
        if (index != currentSelectedIndex.value) {
            onSelect.value(index)
        }
        return true
    }
}
