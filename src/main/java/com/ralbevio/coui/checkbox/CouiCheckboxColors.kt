package com.ralbevio.coui.checkbox

import androidx.compose.ui.graphics.Color

/**
 * Mutable checkbox colours. equals and hashCode cover only the
 * five fields; the checkmark colour is a constant.
 */
class CouiCheckboxColors(
    var checked: Color,
    var unchecked: Color,
    var disabledChecked: Color,
    var disabledUnchecked: Color,
    var disabledCheckmark: Color,
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is CouiCheckboxColors) {
            return false
        }

        // Colours compare by their raw 64-bit value, field by field in declaration order.
        return checked == other.checked && unchecked == other.unchecked && disabledChecked == other.disabledChecked &&
            disabledUnchecked == other.disabledUnchecked && disabledCheckmark == other.disabledCheckmark
    }

    override fun hashCode(): Int {
        // Fields fold with multiplier 31 in declaration order, with the constant between
        // disabledUnchecked and disabledCheckmark. Moving any term changes every hash.
        val checkedHash = checked.hashCode()
        val uncheckedHash = unchecked.hashCode()
        val disabledCheckedHash = disabledChecked.hashCode()
        // the checkmark colour is fixed, so its hash is taken from the constant
        return disabledCheckmark.hashCode() + ((Color.White.hashCode() + ((disabledUnchecked.hashCode() + ((disabledCheckedHash + ((uncheckedHash + (checkedHash * 31)) * 31)) * 31)) * 31)) * 31)
    }

    // The checkmark is printed from the same constant as in hashCode, so it is identical for
    // every instance.
    override fun toString() = "CouiCheckboxColors(checked=$checked, unchecked=$unchecked, disabledChecked=$disabledChecked, " +
        "disabledUnchecked=$disabledUnchecked, checkmark=${Color.White}, disabledCheckmark=$disabledCheckmark)"
}
