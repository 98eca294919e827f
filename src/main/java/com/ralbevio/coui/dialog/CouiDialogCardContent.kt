/*
 * Stores every argument of a DialogCard call so the card can be composed later through invoke().
 * invoke() passes each stored value, unchanged, to the DialogCard parameter of the same name. The
 * onPositioned callback and the content lambda are forwarded exactly as the caller gave them.
 */
package com.ralbevio.coui.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.LayoutCoordinates
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.effect.CouiContour

internal class CouiDialogCardContent(
    private val modifier: Modifier,
    private val material: CouiDialogMaterial,
    private val backdrop: CouiBackdrop?,
    private val colors: CouiDialogColors,
    private val shape: Shape,
    private val contour: CouiContour,
    private val isDark: Boolean,
    private val topRadius: Float,
    private val bottomRadius: Float,
    private val contentPadding: Float,
    private val offsetY: Float?,
    private val shadowOffset: Float,
    private val dialogHeightPx: Float,
    private val onPositioned: (LayoutCoordinates) -> Unit,
    private val content: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The arguments are fixed at construction, so changing any of them needs a new instance.
        // Each composition of invoke reuses the values captured when the instance was built.
        DialogCard(
            modifier = modifier,
            material = material,
            backdrop = backdrop,
            colors = colors,
            shape = shape,
            contour = contour,
            isDark = isDark,
            topRadius = topRadius,
            bottomRadius = bottomRadius,
            contentPadding = contentPadding,
            offsetY = offsetY,
            shadowOffset = shadowOffset,
            dialogHeightPx = dialogHeightPx,
            onPositioned = onPositioned,
            content = content,
        )
    }
}
