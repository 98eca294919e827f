/*
 * Connects one CouiMenuMotionPositionProvider to a callback. Kind 0 ignores the argument and
 * returns menuPosition, while any other kind stores the argument, which may be null, as menuSize.
 * The provider must be set first, or the !! throws.
 */
package com.ralbevio.coui.menu

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

class MenuMotionPositionCallbacks(@JvmField val kind: Byte) : (Any?) -> Any? {
    @JvmField var provider: CouiMenuMotionPositionProvider? = null

    override fun invoke(argument: Any?): Any? {
        when (kind.toInt()) {
            0 -> {
                return provider!!.menuPosition
            }
            else -> {
                val size = argument as IntSize?
                provider!!.menuSize = size
                return Unit
            }
        }
    }
}
