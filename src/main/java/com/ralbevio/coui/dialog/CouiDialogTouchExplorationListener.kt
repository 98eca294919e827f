/*
 * Copies every reported touch-exploration state into a Compose state, so readers of that state
 * recompose.
 */
package com.ralbevio.coui.dialog

import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.MutableState

internal class CouiDialogTouchExplorationListener(
    private val state: MutableState<Boolean>,
) : AccessibilityManager.TouchExplorationStateChangeListener {

    override fun onTouchExplorationStateChanged(enabled: Boolean) {
        state.value = enabled
    }
}
