/*
 * Renders the main menu's item list inside a column. Its graphics layer is driven by a block over
 * the shared SubMenuState, and item clicks go to a remembered block that holds panel and
 * focusState. It passes whether the list is disappearing and which parent row is expanded to
 * CouiMenuList. Both values come from state.open, so the list changes as the submenu opens and
 * closes.
 */
package com.ralbevio.coui.menu

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import java.util.ArrayList

@Suppress("UNCHECKED_CAST")
public class SubMenuMainList {
    public lateinit var panel: CouiMenuPanel

    public lateinit var state: SubMenuState

    public var wasVisible: Boolean = false

    public lateinit var focusState: MutableState<Any?>

    public lateinit var label: String

    public lateinit var list: ArrayList<CouiMenuItem>

    public var headerTextAlign: TextAlign = TextAlign.Center

    @Composable
    public operator fun ColumnScope.invoke(scrollState: ScrollState) {
        val layerBlock = androidx.compose.runtime.remember(
            state
        ) {
            // The layer block is cached per state instance, so it is rebuilt only when a new
            // SubMenuState is supplied.
            SubMenuMainPanelLayer(1).also { block -> block.state = state } as GraphicsLayerScope.() -> Unit
        }
        val layerModifier = Modifier.then(Modifier.graphicsLayer(layerBlock))

        // True only when the list was visible before and the submenu is now closed.
        val disappearing = wasVisible && !state.open
        val onItemClick = androidx.compose.runtime.remember(
            focusState,
            panel,
        ) {
            SubMenuItemClick(1).also { block ->
                block.panel = panel
                block.state = focusState
            } as (CouiMenuItem) -> Unit
        }
        val selection = panel.selection
        val parentIndex = state.parentIndex
        // While the submenu is open this is the parent row's index, and while it is closed it is
        // null.
        val expandedDepth = if (!state.open) null else parentIndex
        CouiMenuList(
            layerModifier,
            list,
            disappearing,
            onItemClick,
            selection,
            scrollState,
            label,
            headerTextAlign,
            panel,
            expandedDepth
        )
    }
}
