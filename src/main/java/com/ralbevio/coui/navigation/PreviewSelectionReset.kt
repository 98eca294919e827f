/*
 * Sets the preview selection back to the given selected index.
 */
package com.ralbevio.coui.navigation

import androidx.compose.runtime.MutableIntState

internal suspend fun resetPreviewSelection(
    selectedIndex: Int,
    previewSelection: MutableIntState
) {
    previewSelection.intValue = selectedIndex
}
