/*
 * Decides what a tap at a given offset does to the menu. It tests the tap against the main panel
 * and, if there is one, the sub-panel, using the root coordinates kept in SubMenuState. A tap
 * outside both closes a dismissible menu.
 */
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
        // Missing or detached root coordinates make every containment test false, so the tap
        // counts as outside.
        val attachedRoot = coordinates?.takeIf { it.isAttached }
        val inPanel = attachedRoot
            ?.let { panel.contains(it, offset) }
            ?: false
        val inside = if (inPanel) {
            true
        } else if (hasSubPanel) {
            val inSubPanel = attachedRoot
                ?.let { subPanel.contains(it, offset) }

            inSubPanel ?: false
        } else {
            false
        }

        // A tap outside both panels closes the menu
        if (!inside && dismissible) {
            // Both selections are cleared before onDismiss runs, so the menu closes with no
            // selected item left.
            panel.selection.clear()
            subPanel.selection.clear()
            onDismiss.invoke()
        }
    }
}
