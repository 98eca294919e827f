/*
 * Adapts the menu list to a composable that takes a column scope and a scroll state. The fields
 * are set first; invoke passes them, with the given scroll state, to CouiMenuList, or skips the
 * group.
 */
package com.ralbevio.coui.menu

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer

class CouiMenuListLambda : Function4<ColumnScope, ScrollState, Composer, Int, Unit> {
  var mode: Byte = 0

  lateinit var title: String

  var enabled: Boolean = false

  lateinit var items: ArrayList<CouiMenuItem>

  lateinit var selection: CouiMenuSelection

  lateinit var onItemClick: (Int) -> Unit

  override fun invoke(scope: ColumnScope, scrollState: ScrollState, composer: Composer, changed: Int) {
    var dirty = changed
    // With bits 0x30 clear, the composer's change check on scrollState sets 32 if it changed and
    // 16 if not. The body is skipped only for bits 144 set with bit 1 clear, e.g. dirty 0x90.
    if (dirty and 0x30 == 0) {
      dirty = dirty or (if (composer.changed(scrollState)) 32 else 16)
    }
    // Bits 0x70 of dirty are shifted up by 12 into 0x70000, then 0x6000 is added; dirty 16 gives
    // 0x16000.
    if (composer.shouldExecute(dirty and 145 != 144, dirty and 1)) {
      CouiMenuList(
        modifier = null,
        items = items,
        enabled = enabled,
        onItemClick = onItemClick,
        selection = selection,
        scrollState = scrollState,
        title = title,
        mode = mode,
        modeProvider = null,
        titleProvider = null,
        listContentProvider = null,
        `$composer` = composer,
        `$changed` = dirty shl 12 and 458752 or 24576,
        `$default` = 1793,
      )
    } else {
      composer.skipToGroupEnd()
    }
  }
}
