/*
 * Records where a laid-out node sits inside a root layout by writing its bounding box, in the
 * root's coordinates, into shared state each time it receives new coordinates.
 */
package com.ralbevio.coui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates

internal class NavigationBarCoordinates(
    val rootCoordinates: MutableState<LayoutCoordinates?>,
    val boundsState: MutableState<Rect>,
    private val variant: Byte,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates): Unit {
        // All three branches, including any unlisted variant, run the same update, so variant does
        // not change the result.
        when (variant) {
            0.toByte() -> {
                updateBounds(coordinates)
            }
            1.toByte() -> {
                updateBounds(coordinates)
            }
            else -> {
                updateBounds(coordinates)
            }
        }
    }

    // Stores the bounds relative to the root coordinates once those are known.
    private fun updateBounds(coordinates: LayoutCoordinates) {
        val root = rootCoordinates.value ?: return
        // Passing false for clipBounds keeps the full box even where the root would clip it.
        boundsState.value = root.localBoundingBoxOf(coordinates, false)
    }

}
