/*
 * Drives the pressed-indicator progress toward visible or hidden. The fade-out delegate is read
 * only when progress calls back, so the latest listener runs, and a null listener runs nothing.
 */
package com.ralbevio.coui.menu

import androidx.compose.runtime.MutableState
import com.ralbevio.coui.effect.CouiStateProgress

class CouiMenuPressedIndicatorEffect(
    private val progress: CouiStateProgress,
    private val visible: Boolean,
    private val pressHandoff: Boolean,
    private val currentOnFadeOutFinishedDelegate: MutableState<(() -> Unit)?>,
) {
    fun run() {
        progress.setActive(
            visible,
            !pressHandoff,
        ) {
            currentOnFadeOutFinishedDelegate.value?.invoke()
        }
    }
}
