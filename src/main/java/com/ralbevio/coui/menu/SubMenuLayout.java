/*
 * Carries the computed placement of a submenu and the transform applied to its parent menu:
 * positions, scale factors and origins, a vertical shift, a start y, a clip height, padding and a
 * pivot offset. Fields are public and mutable, and four of them are Compose values packed into a
 * long. equals, hashCode and toString all read the same nine fields.
 */
package com.ralbevio.coui.menu;

import androidx.compose.ui.geometry.Offset;
import androidx.compose.ui.graphics.Matrix;
import androidx.compose.ui.unit.IntOffset;

public final class SubMenuLayout {
    /** 子菜单面板的位置（打包的 IntOffset）。 */
    public long childPosition;
    /** 主菜单的缩放比例。 */
    public float mainScale;
    /** 主菜单缩放的原点。 */
    public long mainOrigin;
    /** 子菜单面板缩放的原点。 */
    public long childOrigin;
    /** 主菜单的竖直位移。 */
    public float mainTranslationY;
    /** 子菜单的起始 y 位置。 */
    public float childStartY;
    /** 子菜单视口的裁切高度。 */
    public float clipHeight;
    /** 面板留白。 */
    public float padding;
    /** 缩放支点的偏移（打包的 Offset）。 */
    public long pivotDelta;

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SubMenuLayout)) return false;
        SubMenuLayout that = (SubMenuLayout) other;
        // Floats go through Float.compare, so NaN equals NaN and 0.0f differs from -0.0f, which
        // matches Float.hashCode; packed longs match only when every bit matches.
        return childPosition == that.childPosition &&
                Float.compare(mainScale, that.mainScale) == 0 &&
                mainOrigin == that.mainOrigin &&
                childOrigin == that.childOrigin &&
                Float.compare(mainTranslationY, that.mainTranslationY) == 0 &&
                Float.compare(childStartY, that.childStartY) == 0 &&
                Float.compare(clipHeight, that.clipHeight) == 0 &&
                Float.compare(padding, that.padding) == 0 &&
                pivotDelta == that.pivotDelta;
    }

    @Override
    public int hashCode() {
        // Long.hashCode folds the high and low 32 bits together, so both packed coordinates affect
        // the result.
        int result = Long.hashCode(childPosition);
        result = 31 * result + Float.hashCode(mainScale);
        result = 31 * result + Long.hashCode(mainOrigin);
        result = 31 * result + Long.hashCode(childOrigin);
        result = 31 * result + Float.hashCode(mainTranslationY);
        result = 31 * result + Float.hashCode(childStartY);
        result = 31 * result + Float.hashCode(clipHeight);
        result = 31 * result + Float.hashCode(padding);
        result = 31 * result + Long.hashCode(pivotDelta);
        return result;
    }

    /**
     * childPosition splits into its high and low int halves; for example, 0x0000000A00000014
     * prints as (10, 20). The halves of pivotDelta are read as float bits, and the two origins
     * print as raw packed longs.
     */
    @Override
    public String toString() {
        // Packed fields are unpacked as their own toString would, so the text shows coordinates,
        // not raw longs.
        return "SubMenuLayout(" +
                        "childPosition=(" + (int) (childPosition >> 32) + ", " + (int) childPosition + ")" +
                ", mainScale=" + mainScale +
                ", mainOrigin=TransformOrigin(packedValue=" + mainOrigin + ")" +
                ", childOrigin=TransformOrigin(packedValue=" + childOrigin + ")" +
                ", mainTranslationY=" + mainTranslationY +
                ", childStartY=" + childStartY +
                ", clipHeight=" + clipHeight +
                ", padding=" + padding
                + ", pivotDelta=Offset(" + Float.intBitsToFloat((int) (pivotDelta >> 32)) + ", " + Float.intBitsToFloat((int) pivotDelta) + ")" +
                ")";
    }
}
