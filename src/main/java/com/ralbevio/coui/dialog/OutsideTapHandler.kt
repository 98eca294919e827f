/*
 * Installs tap detection that uses outsideTapAction as its onTap handler. It passes the dismiss
 * state and both coordinate holders to that handler.
 */
package com.ralbevio.coui.dialog

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.window.DialogProperties

private suspend inline fun PointerInputScope.detectOutsideTap(
    properties: DialogProperties,
    dismiss: MutableState<Boolean>,
    outerCoordinates: MutableState<LayoutCoordinates?>,
    cardCoordinates: MutableState<LayoutCoordinates?>,
    touchExploration: State<Boolean>
) {
    // If outside-click dismissal is off or touch exploration is on, no detector is installed and
    // the function returns at once.
    if (properties.dismissOnClickOutside && !touchExploration.value) {
        detectTapGestures(onTap = outsideTapAction(dismiss, outerCoordinates, cardCoordinates))
    }
}
