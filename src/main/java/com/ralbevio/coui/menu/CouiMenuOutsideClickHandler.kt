/*
 * Watches for outside taps on the menu popup, but only while the menu is expanded and its popup
 * properties allow dismissal on outside clicks.
 */
package com.ralbevio.coui.menu

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.window.PopupProperties

class CouiMenuOutsideClickHandler(
    var currentOnOutsideRequestDelegate: MutableState<(Offset) -> Unit>,
    var expanded: Boolean,
    var properties: PopupProperties
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (!expanded || !properties.dismissOnClickOutside) {
            return
        }
        awaitPointerEventScope {
            // watch loops forever, so this session ends only when it is cancelled.
            CouiMenuOutsideRequestWatcher(currentOnOutsideRequestDelegate).run {
                watch()
            }
        }
    }
}
