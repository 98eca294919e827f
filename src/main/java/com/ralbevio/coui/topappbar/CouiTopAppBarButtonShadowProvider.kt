/*
 * Builds a floating shadow for a top app bar button from dark-mode, density and draw-over-content
 * flags set at construction. Each size constant passes through shadowPixelSize, which turns it
 * into a whole pixel count for the given density.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color

import com.ralbevio.coui.effect.CouiFloatingShadow

class CouiTopAppBarButtonShadowProvider(
    private val isDarkMode: Boolean,
    private val density: Float,
    private val drawOverContent: Boolean,
) : (Boolean) -> CouiFloatingShadow {
    override fun invoke(isPressed: Boolean): CouiFloatingShadow {
        val blurRadius = if (drawOverContent) 16f else 100f

        val shadowColor = Color.Black.copy(
            alpha = (when {
                drawOverContent -> 30f
                isDarkMode      -> 68f
                else            -> 34f
            } / 255f) * 0.75f,
        )

        // shadowPixelSize rounds negative offsets away from zero. At density 1.5, -240 gives
        // -360.5, which truncates to -360.
        val offsetY = when {
            drawOverContent -> -160f
            isDarkMode      -> -240f
            else            -> -200f
        }

        val spreadRadius = if (drawOverContent) {
            0f
        } else {
            CouiTopAppBarButtonDefaults.shadowPixelSize(density, 10000f)
        }

        // Every value depends only on the constructor arguments, whatever isPressed is.
        return CouiFloatingShadow(
            CouiTopAppBarButtonDefaults.shadowPixelSize(density, blurRadius),
            shadowColor,
            CouiTopAppBarButtonDefaults.shadowPixelSize(density, offsetY),
            spreadRadius,
            CouiTopAppBarButtonDefaults.shadowPixelSize(density, if (drawOverContent) 800f else 2000f),
            Color(if (isDarkMode) 0x33FFFFFF else 0x2EFFFFFF),
            Rect(0f, 0f, 0f, CouiTopAppBarButtonDefaults.shadowPixelSize(density, 4.899994f)),
            CouiTopAppBarButtonDefaults.shadowPixelSize(density, 9.22998f),
        )
    }
}
