/*
 * Builds and updates the GradientBackdropNode for a Compose modifier chain. create passes an empty
 * surface lambda. update always swaps in the new backdrop, but drops the cached renderer only when
 * a blur parameter changed, so the node rebuilds its shaders on the next draw. equals and hashCode
 * compare every constructor value, so an element with unchanged values needs no update.
 */
package com.ralbevio.coui.effect

import androidx.compose.ui.node.ModifierNodeElement

import com.ralbevio.coui.backdrop.CouiBackdrop

/** Backdrop 模式的梯度模糊 Modifier.Element：用 CouiBackdrop 取像。 */
internal class GradientBackdropElement(
    private val backdrop: CouiBackdrop,
    private val fadeHeightPx: Float,
    private val referenceBlurRadiusPx: Float,
    private val gradientSpeed: Float?,
) : ModifierNodeElement<GradientBackdropNode>() {
    override fun create(): GradientBackdropNode = GradientBackdropNode(backdrop, {}, fadeHeightPx, referenceBlurRadiusPx, gradientSpeed)

    override fun update(node: GradientBackdropNode) {
        node.backdrop = backdrop
        // Clearing renderer forces draw to build new shaders, because the radius and speed are
        // compiled into the shader source and the fade height is copied into the renderer when it
        // is created.
        if (node.fadeHeightPx != fadeHeightPx || node.referenceBlurRadiusPx != referenceBlurRadiusPx || node.gradientSpeed != gradientSpeed) {
            node.fadeHeightPx = fadeHeightPx
            node.referenceBlurRadiusPx = referenceBlurRadiusPx
            node.gradientSpeed = gradientSpeed
            node.renderer = null
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GradientBackdropElement) return false
        // Floats are compared with compareTo, so NaN equals NaN and 0f differs from -0f, which
        // stays consistent with Float.hashCode below.
        return backdrop == other.backdrop &&
            fadeHeightPx.compareTo(other.fadeHeightPx) == 0 &&
            referenceBlurRadiusPx.compareTo(other.referenceBlurRadiusPx) == 0 &&
            (gradientSpeed?.equals(other.gradientSpeed) ?: (other.gradientSpeed == null))
    }

    override fun hashCode(): Int {
        var result = backdrop.hashCode()
        result = 31 * result + fadeHeightPx.hashCode()
        result = 31 * result + referenceBlurRadiusPx.hashCode()
        result = 31 * result + (gradientSpeed?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "GradientBackdropElement(backdrop=$backdrop, fadeHeightPx=$fadeHeightPx, referenceBlurRadiusPx=$referenceBlurRadiusPx, gradientSpeed=$gradientSpeed)"
}
