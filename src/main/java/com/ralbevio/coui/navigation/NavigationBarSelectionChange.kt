/*
 * Semantics onClick action that requests selection of its index through the current onSelect
 * callback only when that index is not already selected, and always returns true.
 */
package com.ralbevio.coui.navigation

import androidx.compose.runtime.MutableState

internal class NavigationBarSelectionChange(
    val index: Int,
    val selectedIndex: MutableState<Int>,
    val onSelect: MutableState<(Int) -> Unit>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        if (index != selectedIndex.value) onSelect.value(index)
        return true
    }

}
