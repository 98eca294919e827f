/*
 * Gives Compose a dispose callback that releases the pressed-indicator progress.
 */
package com.ralbevio.coui.menu

import androidx.compose.runtime.DisposableEffectResult
import com.ralbevio.coui.effect.CouiStateProgress

class CouiMenuPressedIndicatorDisposable(
    private val progress: CouiStateProgress,
) : DisposableEffectResult {
    override fun dispose() {
        progress.dispose()
    }
}
