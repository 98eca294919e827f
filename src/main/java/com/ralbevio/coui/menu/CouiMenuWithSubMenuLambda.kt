/*
 * Captures every argument of CouiMenuWithSubMenu__jGduUU in fields and replays the call when
 * invoked with a GapComposer as p1, so the menu can be recomposed with the same inputs. p2 is
 * ignored. The first changed mask is ORed with 1 before updateChangedFlags, while changed1 passes
 * through unchanged.
 */
package com.ralbevio.coui.menu

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Stack
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.PopupProperties

class CouiMenuWithSubMenuLambda : Function2<Any?, Any?, Any?> {
    var expanded: Boolean = false
    lateinit var onDismiss: () -> Unit
    lateinit var items: ArrayList<CouiMenuItem>
    lateinit var onItemClick: (CouiMenuItem) -> Unit
    lateinit var modifier: Modifier
    lateinit var properties: PopupProperties
    lateinit var anchor: CouiMenuAnchor
    var label: String? = null
    var replaceGap: Byte = 0
    var disableTouchThroughAfterEntry: Boolean = false
    var changed: Int = 0
    var changed1: Int = 0

    override fun invoke(p1: Any?, p2: Any?): Any? {
        CouiMenuBlurKt.CouiMenuWithSubMenu__jGduUU(
            expanded,
            onDismiss,
            items,
            onItemClick,
            modifier,
            properties,
            anchor,
            label,
            replaceGap,
            disableTouchThroughAfterEntry,
            p1 as GapComposer,
            Stack.updateChangedFlags(changed or 1),
            Stack.updateChangedFlags(changed1),
        )
        return Unit
    }
}
