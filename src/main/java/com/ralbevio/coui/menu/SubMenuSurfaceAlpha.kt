/*
 * Computes the submenu surface alpha as motion.frame.alpha times presence, where presence is 1
 * while expanded and the reveal progress otherwise. With no layout the alpha is 0. When a backdrop
 * exists and touch-through is still allowed, values at or below 0.1 snap to 0. For example, 0.8 ×
 * 0.1 = 0.08 becomes 0.
 */
package com.ralbevio.coui.menu

import com.ralbevio.coui.backdrop.CouiBackdrop

class SubMenuSurfaceAlpha : Function0<Any?> {
    lateinit var state: SubMenuState
    var expanded: Boolean = false
    lateinit var motion: CouiMenuMotion
    var disableTouchThroughAfterEntry: Boolean = false
    var backdrop: CouiBackdrop? = null

    override fun invoke(): Any? {
        val progress = state.progress.value
        val present = if (expanded) 1.0f else progress
        val rawAlpha = motion.frame.alpha * present
        val layout = state.layout

        return when {
            layout == null -> 0.0f
            backdrop != null && !disableTouchThroughAfterEntry && rawAlpha <= 0.1f -> 0.0f
            else -> rawAlpha
        }
    }
}
