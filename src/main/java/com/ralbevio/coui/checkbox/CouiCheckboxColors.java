package com.ralbevio.coui.checkbox;

import androidx.compose.ui.graphics.Color;

import kotlin.ULong;

/**
 * Mutable checkbox colours, each a packed Compose Color long. equals and hashCode cover only the
 * five fields; the checkmark colour is a constant.
 */
public final class CouiCheckboxColors {
    public long checked;
    public long unchecked;
    public long disabledChecked;
    public long disabledUnchecked;
    public long disabledCheckmark;

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CouiCheckboxColors)) {
            return false;
        }

        CouiCheckboxColors that = (CouiCheckboxColors) obj;
        // Colours compare by their raw 64-bit value, field by field in declaration order.
        if (!ULong.equals_impl0(checked, that.checked)) {
            return false;
        }
        if (!ULong.equals_impl0(unchecked, that.unchecked)) {
            return false;
        }
        if (!ULong.equals_impl0(disabledChecked, that.disabledChecked)) {
            return false;
        }
        if (!ULong.equals_impl0(disabledUnchecked, that.disabledUnchecked)) {
            return false;
        }
        return ULong.equals_impl0(disabledCheckmark, that.disabledCheckmark);
    }

    @Override
    public final int hashCode() {
        // Fields fold with multiplier 31 in declaration order, with the constant between
        // disabledUnchecked and disabledCheckmark. Moving any term changes every hash.
        int checkedHash = Long.hashCode(checked);
        int uncheckedHash = Long.hashCode(unchecked);
        int disabledCheckedHash = Long.hashCode(disabledChecked);
        // the checkmark colour is fixed, so its hash is taken from the constant
        return Long.hashCode(disabledCheckmark) + ((Long.hashCode(-4294967296L) + ((Long.hashCode(disabledUnchecked) + ((disabledCheckedHash + ((uncheckedHash + (checkedHash * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        String checkedText = Color.toString_impl(checked);
        String uncheckedText = Color.toString_impl(unchecked);
        String disabledCheckedText = Color.toString_impl(disabledChecked);
        String disabledUncheckedText = Color.toString_impl(disabledUnchecked);
        // The checkmark is printed from the same constant as in hashCode, so it is identical for
        // every instance.
        String checkmarkText = Color.toString_impl(-4294967296L);
        String disabledCheckmarkText = Color.toString_impl(disabledCheckmark);
        StringBuilder sb = new StringBuilder("CouiCheckboxColors(checked=");
        sb.append(checkedText);
        sb.append(", unchecked=");
        sb.append(uncheckedText);
        sb.append(", disabledChecked=");
        sb.append(disabledCheckedText);
        sb.append(", disabledUnchecked=");
        sb.append(disabledUncheckedText);
        sb.append(", checkmark=");
        sb.append(checkmarkText);
        sb.append(", disabledCheckmark=");
        sb.append(disabledCheckmarkText);
        sb.append(")");
        return sb.toString();
    }
}
