package com.ralbevio.coui.theme

import androidx.compose.ui.graphics.Color

/**
 * Mutable holder. equals and hashCode dereference colors and typography, so both must be set first
 * or a NullPointerException follows.
 */
class CouiThemeValues {
    var dark = false
    var colors: CouiColorScheme? = null
    var typography: CouiTypography? = null

    override fun equals(other: Any?): Boolean {
        if (this !== other) {

            if (other !is CouiThemeValues) {
                return false
            }
            // materialTint is fixed at 0 and never affects equality.
            return this.dark == other.dark && this.colors!! == other.colors && this.typography!! == other.typography
        }
        return true
    }

    override fun hashCode(): Int {
        return Color(0).hashCode() + ((typography!!.hashCode() + ((colors!!.hashCode() + (dark.hashCode() * 31)) * 31)) * 31)
    }

    // materialTint is always printed from 0, not from a field.
    override fun toString() = "CouiThemeValues(dark=$dark, colors=$colors, typography=$typography, materialTint=${Color(0)})"
}
