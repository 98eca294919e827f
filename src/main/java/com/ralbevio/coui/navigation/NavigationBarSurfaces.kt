/*
 * Builds the three floating indicator surfaces of the navigation bar each time it is invoked, from
 * the current bounds states and their touch and press motions. The backdrop and search surfaces
 * are built by surface and then passed through their CouiFabExpansion, while the selected
 * indicator is built directly. The two expansion surfaces are then faded by how much of the
 * selected indicator they cover, and the list is returned with the selected indicator in the
 * middle.
 */
package com.ralbevio.coui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import com.ralbevio.coui.effect.CouiFloatingSurface
import com.ralbevio.coui.motion.CouiPressMotion
import com.ralbevio.coui.motion.CouiTouchMotion

internal class NavigationBarSurfaces(
    val backdropSurface: CouiFabExpansion,
    val backdropTouchMotion: CouiTouchMotion,
    val backdropPressMotion: CouiPressMotion,
    val bounds: MutableState<Rect>,
    val fallbackTouchMotion: CouiTouchMotion,
    val fallbackPressMotion: CouiPressMotion,
    val bounds1: MutableState<Rect>,
    val fallbackSurface: CouiFabExpansion,
    val touchMotion: CouiTouchMotion,
    val pressMotion: CouiPressMotion,
    val bounds2: MutableState<Rect>,
) : () -> List<CouiFloatingSurface> {
    override fun invoke(): List<CouiFloatingSurface> {
        // The backdrop expansion's own touchMotionEnabled decides whether touch motion applies to
        // this surface.
        val backdropIndicator =
            backdropSurface.surface(surface(
                bounds.value,
                backdropTouchMotion,
                backdropPressMotion,
                2.0f,
                backdropSurface.touchMotionEnabled,
            ))
        // The selected indicator always has touch motion enabled, passes 1.0f where the other two
        // pass 2.0f, and is never faded.
        val selectedIndicator =
            surface(
                bounds1.value,
                fallbackTouchMotion,
                fallbackPressMotion,
                1.0f,
                true,
            )
        val searchIndicator =
            fallbackSurface.surface(surface(
                bounds2.value,
                touchMotion,
                pressMotion,
                2.0f,
                fallbackSurface.touchMotionEnabled,
            ))
        // Fade a floating surface out once it covers more than half of the selected indicator.
        val backdropOverlap =
            couiFabOverlapRatio(couiDrawingBounds(backdropIndicator), couiDrawingBounds(selectedIndicator))
        // The alpha multiplier falls linearly from 1 at half overlap to 0 at full overlap: an
        // overlap of 0.75 gives 1 - 0.25 / 0.5 = 0.5, and any overlap at or below 0.5 leaves alpha
        // unchanged.
        val fadedBackdrop =
            backdropIndicator.copy(alpha = backdropIndicator.alpha *
                (if (backdropOverlap > 0.5f) 1.0f - (backdropOverlap - 0.5f) / 0.5f else 1.0f))
        val searchOverlap =
            couiFabOverlapRatio(couiDrawingBounds(searchIndicator), couiDrawingBounds(selectedIndicator))
        // The search surface uses the same fade rule, measured against the same selected
        // indicator.
        val fadedSearch =
            searchIndicator.copy(alpha = searchIndicator.alpha *
                (if (searchOverlap > 0.5f) 1.0f - (searchOverlap - 0.5f) / 0.5f else 1.0f))
        return listOf(
            fadedBackdrop,
            selectedIndicator,
            fadedSearch,
        )
    }

}
