/*
 * Pairs a graphics layer with its bounds and an untyped prefix list.
 */
package com.ralbevio.coui.effect

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.layer.GraphicsLayer

data class FloatingPatch(
    val layer: GraphicsLayer,
    val bounds: Rect,
    val prefix: List<Any?>,
)
