/*
 * Computes, on each call, a Float overlap ratio between the menu item's drawn bounds and the left
 * item's drawn bounds. Both sides are rebuilt from their current tracked bounds plus touch and
 * press motion. The menu side is additionally passed through the expansion's own surface
 * transform.
 */
package com.ralbevio.coui.navigation

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import com.ralbevio.coui.motion.CouiPressMotion
import com.ralbevio.coui.motion.CouiTouchMotion

internal class FabOverlapRatio(
    private val expansion: CouiFabExpansion,
    private val menuTouchMotion: CouiTouchMotion,
    private val menuPressMotion: CouiPressMotion,
    private val menuBounds: State<Rect>,
    private val leftTouchMotion: CouiTouchMotion,
    private val leftPressMotion: CouiPressMotion,
    private val leftBounds: State<Rect>
) : Function0<Float> {
    override fun invoke(): Float {
        // Bounds come from State reads, so each call sees the latest layout. The menu's motion is
        // on only while the expansion reports touch motion enabled, but the left item's motion is
        // always on.
        return couiFabOverlapRatio(
            menuBounds = couiDrawingBounds(
                expansion.surface(
                    surface(
                        menuBounds.value,
                        menuTouchMotion,
                        menuPressMotion,
                        2.0f,
                        expansion.touchMotionEnabled
                    )
                )
            ),
            leftBounds = couiDrawingBounds(
                surface(
                    leftBounds.value,
                    leftTouchMotion,
                    leftPressMotion,
                    1.0f,
                    true
                )
            )
        )
    }
}
