package com.ralbevio.coui.menu

import android.view.View
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntRect

/**
 * Where a menu opens: the trigger's layout coordinates and, when it was tapped, the touch point in
 * them. [view] is the host view whose window the popup joins.
 */
class CouiMenuAnchor(val view: View) {
    var coordinates by mutableStateOf<LayoutCoordinates?>(null)
    var clickPosition by mutableStateOf<Offset?>(null)
    var pendingTouchPosition by mutableStateOf<Offset?>(null)

    /** The click position in window coordinates, or null while there is none. */
    val position: Offset?
        get() = CouiMenuAnchorBoundsLambda(0).also { it.anchor = this }.invoke() as Offset?

    /** The window's visible display frame in window coordinates, or null while detached. */
    val visibleWindowBounds: IntRect?
        get() = CouiMenuAnchorBoundsLambda(1).also { it.anchor = this }.invoke() as IntRect?
}
