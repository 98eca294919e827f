package com.ralbevio.coui.menu

import androidx.compose.ui.geometry.Offset

public class SubMenuOutsideRequest : Function1<Offset, Unit> {
    public lateinit var subPanel: CouiMenuPanel

    public lateinit var panel: CouiMenuPanel

    public lateinit var onDismiss: Function0<Unit>

    public lateinit var state: SubMenuState

    public var hasSubPanel: Boolean = false

    public var dismissible: Boolean = false

    override operator fun invoke(offset: Offset) {
        val coordinates = state.rootCoordinates
        // Coordinates that are missing or detached count as a miss, so the tap dismisses when
        // dismissible.
        val coordinatesMenuRemember = coordinates?.takeIf { it.isAttached }
        val x = coordinatesMenuRemember
            ?.let { panel.contains(it, offset) }
            ?: false
        val tap = if (x) {
            true
        } else if (hasSubPanel) {
            val subCoordinates = coordinatesMenuRemember
                ?.let { subPanel.contains(it, offset) }

            subCoordinates ?: false
        } else {
            false
        }

        // A tap outside both panels closes the menu
        if (!tap && dismissible) {
            // Both selections are cleared before onDismiss runs.
            panel.selection.clear()
            subPanel.selection.clear()
            onDismiss.invoke()
        }
    }
}
