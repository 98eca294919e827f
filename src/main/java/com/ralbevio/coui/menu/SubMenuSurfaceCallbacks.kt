/*
 * Kinds 0 and 1 answer a position query with the submenu surface size, and any other kind records
 * the surface's coordinates and measured size. Both sides share panel.surfaceCoordinates, so a
 * query returns null while it is unset.
 */
package com.ralbevio.coui.menu

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntSize

class SubMenuSurfaceCallbacks(val kind: Byte) : Function1<Any?, Any?> {
    lateinit var state: SubMenuState
    lateinit var panel: CouiMenuPanel

    override fun invoke(p1: Any?): Any? = when (kind.toInt()) {
        // Returns the surface size only when the position is inside the panel and the surface is
        // laid out; otherwise null.
        0, 1 -> {
            val position = p1 as Offset
            val root = state.rootCoordinates
            var size: IntSize? = null
            if (root != null && panel.contains(root, position)) {
                val childInRoot = panel.surfaceCoordinates
                if (childInRoot != null) {
                    size = childInRoot.size
                }
            }
            size
        }
        else -> {
            val childInParent = p1 as LayoutCoordinates
            panel.surfaceCoordinates = childInParent
            val measuredSize = childInParent.size
            // SubMenuSurfaceLayer reads this height when it pins the collapse start.
            state.childSize = measuredSize
            Unit
        }
    }
}
