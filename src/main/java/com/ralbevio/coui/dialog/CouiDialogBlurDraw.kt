/*
 * Drawing block recorded into the background layer. Each call passes the scope, anchor
 * coordinates, scale, offset and the colours' dimAmount to the blur's draw call unchanged.
 */
package com.ralbevio.coui.dialog

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import com.ralbevio.coui.menu.CouiMenuBlur

internal class CouiDialogBlurDraw(
    private val blur: CouiMenuBlur,
    private val coordinates: LayoutCoordinates,
    private val scale: Float,
    private val offset: Offset,
    private val colors: CouiDialogColors,
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        blur.draw(scope, coordinates, scale, offset, colors.dimAmount)
    }
}
