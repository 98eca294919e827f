package com.ralbevio.coui.menu

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralbevio.coui.effect.CouiStateProgress

/**
 * Press and pressed-indicator state of a menu.
 */
class CouiMenuSelection {

    val pressedIndex = mutableStateOf<Int?>(null)
    val pressedIndicatorIndex = mutableStateOf<Int?>(null)
    val pressedIndicatorSession = mutableIntStateOf(0)
    var pressedIndicatorProgress by mutableStateOf(CouiStateProgress())
    var pressHandoff by mutableStateOf(false)

    /** Disposes the indicator progress and clears the pressed indices. */
    fun clear() {
        // The disposed progress stays in place until restartIndicator replaces it.
        pressedIndicatorProgress.dispose()
        pressedIndex.value = null
        pressedIndicatorIndex.value = null
    }

    /** Replaces the indicator progress with a fresh one and starts a new indicator session. */
    fun restartIndicator() {
        // The old progress is disposed before it is dropped.
        pressedIndicatorProgress.dispose()
        pressedIndicatorProgress = CouiStateProgress()
        // Each new session starts without a pending handoff.
        pressHandoff = false
        // Each restart gets a distinct session value, even when the pressed index is unchanged.
        pressedIndicatorSession.intValue += 1
    }
}
