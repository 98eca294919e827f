/*
 * Closes the submenu at once, without animation. Both panel selections are always cleared; the
 * submenu state is reset only when expanded.
 */
package com.ralbevio.coui.menu

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.gestures.stopScroll

internal class CouiMenuSubMenuCollapseAction(
    private val main: CouiMenuPanel,
    private val child: CouiMenuPanel,
    private val expanded: Boolean,
    private val state: SubMenuState,
    private val childScroll: ScrollState,
) {
    suspend fun run() {
        main.selection.clear()
        child.selection.clear()
        if (!expanded) return
        state.hide()
        state.progress.snapTo(0f)
        state.parentIndex = null
        state.collapseStartY = null
        // The running scroll is stopped first so it cannot move the list after the reset.
        childScroll.stopScroll()
        // Scrolling by minus the current offset returns to 0; for example, at 240 it scrolls by
        // -240.
        childScroll.scrollBy(-childScroll.value.toFloat())
    }
}
