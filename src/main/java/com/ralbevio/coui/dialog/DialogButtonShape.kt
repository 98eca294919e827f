package com.ralbevio.coui.dialog

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

import com.ralbevio.coui.shape.CouiCapsuleShape
import com.ralbevio.coui.shape.CouiShape

class DialogButtonShape(val circle: CouiShape) : Shape {

    // square sizes use the rounded shape, all others a capsule
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // Only exactly equal sides pick circle, so 100 by 100.0001 gets the capsule.
        return (if (size.width == size.height) this.circle else CouiCapsuleShape).createOutline(size, layoutDirection, density)
    }
}
