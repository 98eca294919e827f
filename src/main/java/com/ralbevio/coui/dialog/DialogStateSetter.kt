/*
 * Turns callback values into writes on one MutableIntState, so DialogContent can store an Int line
 * count or a Boolean flag the same way.
 */
package com.ralbevio.coui.dialog

import androidx.compose.runtime.MutableIntState

// 将回调值写入 state；fromBoolean 为 true 时 true/false 记为 1/0
internal class DialogStateSetter(
    private val state: MutableIntState,
    private val fromBoolean: Boolean,
) : (Any) -> Unit {
    override fun invoke(data: Any) {
        when (fromBoolean) {
            false -> {
                // A value of the wrong type throws ClassCastException, and equal values are not
                // written again.
                val v = data as Int
                if (state.intValue != v) {
                    state.intValue = v
                }
            }
            else -> {
                val v = if (data as Boolean) 1 else 0
                if (state.intValue != v) {
                    state.intValue = v
                }
            }
        }
    }
}
