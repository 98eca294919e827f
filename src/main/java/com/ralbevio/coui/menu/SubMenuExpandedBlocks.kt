/*
 * Kind 0 returns the submenu's reveal progress while expanded and 1.0 otherwise. Any other kind
 * sets the CouiStateProgress held in state to active exactly when expanded.
 */
package com.ralbevio.coui.menu

import com.ralbevio.coui.effect.CouiStateProgress

class SubMenuExpandedBlocks(val kind: Byte) : Function0<Any?> {
    lateinit var state: Any
    var expanded: Boolean = false

    override fun invoke(): Any? = when (kind.toInt()) {
        0 -> if (expanded) (state as SubMenuState).progress.value else 1.0f
        else -> {
            (state as CouiStateProgress).setActive(expanded)
            Unit
        }
    }
}
