/*
 * Both kinds cast the argument to CouiMenuItem. They then call the Function2 currently held in
 * state with the panel and the item's index in panel.items, which is -1 when the item is absent.
 * Because state.value is read on each click, the latest callback is used.
 */
package com.ralbevio.coui.menu

import androidx.compose.runtime.MutableState

class SubMenuItemClick(val kind: Byte) : Function1<Any?, Any?> {
    lateinit var panel: CouiMenuPanel
    lateinit var state: MutableState<*>

    override fun invoke(p1: Any?): Any? = when (kind.toInt()) {
        0 -> {
            onClick(p1 as CouiMenuItem)
            Unit
        }
        else -> {
            onClick(p1 as CouiMenuItem)
            Unit
        }
    }

    private fun onClick(item: CouiMenuItem) {
        @Suppress("UNCHECKED_CAST")
        val current = state.value as Function2<CouiMenuPanel, Int, Any?>
        current.invoke(panel, panel.items.indexOf(item))
    }
}
