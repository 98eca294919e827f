package com.ralbevio.coui.theme;

import androidx.compose.ui.graphics.Color;

import kotlin.ULong;

/**
 * Mutable holder. equals and hashCode dereference colors and typography, so both must be set first
 * or a NullPointerException follows.
 */
public final class CouiThemeValues {
    public boolean dark;
    public CouiColorScheme colors;
    public CouiTypography typography;

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {

            if (!(obj instanceof CouiThemeValues)) {
                return false;
            }
            var other = (CouiThemeValues) obj;
            // The last term compares 0 with itself. materialTint is fixed at 0 and never affects
            // equality.
            return this.dark == other.dark && this.colors.equals(other.colors) && this.typography.equals(other.typography) && ULong.equals_impl0(0L, 0L);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(0L) + ((this.typography.hashCode() + ((this.colors.hashCode() + (Boolean.hashCode(this.dark) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        boolean dark = this.dark;
        CouiColorScheme colors = this.colors;
        CouiTypography typography = this.typography;
        // materialTint is always printed from 0, not from a field.
        return "CouiThemeValues(dark=" + dark + ", colors=" + colors + ", typography=" + typography + ", materialTint=" + Color.toString_impl(0L) + ")";
    }
}
