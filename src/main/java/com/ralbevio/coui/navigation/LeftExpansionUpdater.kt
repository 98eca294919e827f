/*
 * Retargets the left expansion to its inactive state, moving from the menu's bounds toward the
 * left item's bounds, and animates only in left-to-right layouts.
 */
package com.ralbevio.coui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.LayoutDirection

internal fun updateLeftExpansion(
    leftExpansion: CouiFabExpansion,
    layoutDirection: LayoutDirection,
    menuBounds: MutableState<Rect>,
    leftBounds: MutableState<Rect>
) {
    leftExpansion.updateTarget(
        targetActive = false,
        from = menuBounds.value,
        to = leftBounds.value,
        animate = layoutDirection == LayoutDirection.Ltr
    )
}
