/*
 * Groups shadow mesh data, offset and blur settings as one value.
 */
package com.ralbevio.coui.effect

internal data class ShadowProjection(
    val data: ShadowMeshData?,
    val offset: ShadowPoint,
    val fast: Boolean,
    val blur: Float,
    val scale: Float,
    val stroke: Float,
)
