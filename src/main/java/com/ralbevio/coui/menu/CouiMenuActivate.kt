/*
 * Routes a tap on a menu item by panel and index. In compact mode, item 0 of the child panel
 * toggles the open submenu. A main item with children opens its submenu and stores the parent's
 * press progress in SubMenuState for the expand action. Any other item goes to onItemClick.
 */
package com.ralbevio.coui.menu

import com.ralbevio.coui.effect.CouiStateProgress

internal class CouiMenuActivate(
    private val child: CouiMenuPanel,
    private val compact: Boolean,
    private val state: SubMenuState,
    private val main: CouiMenuPanel,
    private val onItemClick: (CouiMenuItem) -> Unit,
) : (CouiMenuPanel, Int) -> Unit {
    override fun invoke(target: CouiMenuPanel, itemIndex: Int) {
        // An index outside the panel's items is ignored.
        val item = target.items.getOrNull(itemIndex) ?: return
        // Panels are matched by identity (===), not equality.
        if (target === child && compact && itemIndex == 0) {
            // 紧凑模式下子面板第 0 项切换父级子菜单的开合。
            state.parentIndex?.let { if (state.open) state.hide() else state.show(it) }
            return
        }
        if (target === main && item.children.isNotEmpty()) {
            child.selection.clear()
            // Progress is read only while an indicator index is set, otherwise 0f. For example,
            // index 2 at 0.6 stores 0.6. The selection is cleared only after this read.
            main.selection.let { pressed ->
                // 记录父项当前按压进度，供子菜单展开时接力。
                state.transferredPressProgress = pressed.pressedIndicatorIndex.value
                    ?.let { pressed.pressedIndicatorProgress.value }
                    ?: 0f
                pressed.clear()
            }
            state.show(itemIndex)
        } else {
            onItemClick(item)
        }
    }
}
