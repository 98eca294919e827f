/*
 * Maps a pressed flag to a floating material for a top app bar button. Colors, blend modes and
 * numbers are chosen by the dark-mode flag fixed at construction.
 */
package com.ralbevio.coui.topappbar

import android.graphics.BlendMode
import androidx.compose.ui.graphics.Color

import com.ralbevio.coui.effect.CouiFloatingMaterial

class CouiTopAppBarButtonMaterialProvider(
    private val isDarkMode: Boolean,
) : (Boolean) -> CouiFloatingMaterial {
    override fun invoke(isPressed: Boolean): CouiFloatingMaterial = CouiFloatingMaterial(
        if (isDarkMode) Color(0x80666666) else Color(0xA3666666),
        if (isDarkMode) BlendMode.OVERLAY else BlendMode.COLOR_DODGE,
        if (isDarkMode) Color(0xBF262626) else Color(0x99F0F0F0),
        if (isDarkMode) 0.60f else 0.20f,
        when {
            // The first matching branch wins. Pressed dark gives 0.01 × 0.85 = 0.0085, while
            // pressed light and unpressed dark both give 0.085.
            isPressed && isDarkMode -> 0.01f
            isPressed -> 0.1f
            isDarkMode -> 0.1f
            else -> 0.15f
        } * 0.85f,
        BlendMode.LUMINOSITY,
        0f,
        if (isPressed) 1 else 2,
    )
}
