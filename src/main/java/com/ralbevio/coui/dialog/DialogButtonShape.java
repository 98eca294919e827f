package com.ralbevio.coui.dialog;

import androidx.compose.ui.graphics.Outline;
import androidx.compose.ui.graphics.Shape;
import androidx.compose.ui.unit.Density;
import androidx.compose.ui.unit.LayoutDirection;

import com.ralbevio.coui.shape.CouiCapsuleShape;
import com.ralbevio.coui.shape.CouiShape;

public final class DialogButtonShape implements Shape {
    public CouiShape circle;

    // square sizes use the rounded shape, all others a capsule
    @Override // androidx.compose.ui.graphics.Shape
    public final Outline createOutline_Pq9zytI(long j, LayoutDirection layoutDirection, Density density) {
        // Calling getClass throws NullPointerException on null arguments.
        layoutDirection.getClass();
        density.getClass();
        // The size packs width as float bits in the high 32 bits and height in the low 32. Only
        // exactly equal sides pick circle, so 100 by 100.0001 gets the capsule.
        return ((Float.intBitsToFloat((int) (j >> 32)) == Float.intBitsToFloat((int) (4294967295L & j)) ? this.circle : CouiCapsuleShape.INSTANCE)).createOutline_Pq9zytI(j, layoutDirection, density);
    }
}
