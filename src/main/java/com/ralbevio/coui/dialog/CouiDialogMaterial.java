package com.ralbevio.coui.dialog;

import androidx.compose.ui.graphics.Color;

import com.ralbevio.coui.effect.CouiMaterialBlendMode;

import kotlin.ULong;

/**
 * Mutable. blendMode must be set before hashCode, which calls blendMode.hashCode().
 */
public final class CouiDialogMaterial {
    public CouiMaterialBlendMode blendMode;
    public long blend;
    public long mix;

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CouiDialogMaterial)) {
            return false;
        }
        CouiDialogMaterial other = (CouiDialogMaterial) obj;
        if (!ULong.equals_impl0(this.mix, other.mix)) {
            return false;
        }
        return ULong.equals_impl0(this.blend, other.blend) && this.blendMode == other.blendMode;
    }

    public final int hashCode() {
        // the blur radius is fixed at 200
        return this.blendMode.hashCode() + ((((Long.hashCode(this.blend) + (Long.hashCode(this.mix) * 31)) * 31) + 200) * 31);
    }

    public final String toString() {
        String mixText = Color.toString_impl(this.mix);
        String blendText = Color.toString_impl(this.blend);
        CouiMaterialBlendMode blendMode = this.blendMode;
        StringBuilder sb = new StringBuilder("CouiDialogMaterial(mix=");
        sb.append(mixText);
        sb.append(", blend=");
        sb.append(blendText);
        // blurRadius 200 is printed as text and also added as 200 in hashCode, so the two must
        // change together.
        sb.append(", blurRadius=200, blendMode=");
        sb.append(blendMode);
        sb.append(")");
        return sb.toString();
    }
}
