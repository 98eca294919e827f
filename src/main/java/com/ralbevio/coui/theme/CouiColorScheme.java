package com.ralbevio.coui.theme;

import androidx.compose.ui.graphics.Color;

import kotlin.ULong;

/**
 * Immutable set of theme colors, each a packed Compose Color held as a raw long. Several fields
 * are copies of constructor arguments rather than independent inputs.
 */
public final class CouiColorScheme {
    public final long accent;
    public final long surface;
    public final long container;
    public final long onSurface;
    public final long onSurfaceVariant;
    public final long outlineVariant;
    public final long accentOnSurface;
    public final long menuSurface;
    public final long checkboxAccent;
    public final long menuCheckboxAccent;
    public final long background;
    public final long card;

    /**
     * Only bits 128 and 4096 of i are read. For example, 6016 has both bits set and 1792 has
     * neither.
     */
    public CouiColorScheme(long accent, long surface, long container, long onSurface, long onSurfaceVariant, long outlineVariant, long background, int i) {
        // Bits of i make accentOnSurface and card follow accent and container instead of the fixed colors
        accentOnSurface = (i & 128) != 0 ? accent : -45988177638326272L;
        // menuSurface and checkboxAccent always mirror container and accent.
        menuSurface = container;
        checkboxAccent = accent;
        // This copies the already resolved accentOnSurface, so the assignment has to stay after
        // it.
        menuCheckboxAccent = accentOnSurface;
        card = (i & 4096) != 0 ? container : 1945555034729086976L;
        this.accent = accent;
        this.surface = surface;
        this.container = container;
        this.onSurface = onSurface;
        this.onSurfaceVariant = onSurfaceVariant;
        this.outlineVariant = outlineVariant;
        this.background = background;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {

            if (!(obj instanceof CouiColorScheme)) {
                return false;
            }
            var other = (CouiColorScheme) obj;
            // The second term compares a fixed value with itself and is always true. It stands for
            // onAccent, which is not stored per instance.
            return ULong.equals_impl0(this.accent, other.accent) && ULong.equals_impl0(-4294967296L, -4294967296L) && ULong.equals_impl0(this.surface, other.surface) && ULong.equals_impl0(this.container, other.container) && ULong.equals_impl0(this.onSurface, other.onSurface) && ULong.equals_impl0(this.onSurfaceVariant, other.onSurfaceVariant) && ULong.equals_impl0(this.outlineVariant, other.outlineVariant) && ULong.equals_impl0(this.accentOnSurface, other.accentOnSurface) && ULong.equals_impl0(this.menuSurface, other.menuSurface) && ULong.equals_impl0(this.checkboxAccent, other.checkboxAccent) && ULong.equals_impl0(this.menuCheckboxAccent, other.menuCheckboxAccent) && ULong.equals_impl0(this.background, other.background) && ULong.equals_impl0(this.card, other.card);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Fields are folded in the same order as equals, including the fixed onAccent value, so
        // equal schemes hash the same.
        int result = Long.hashCode(this.accent) * 31;
        result = (Long.hashCode(-4294967296L) + result) * 31;
        result = (Long.hashCode(this.surface) + result) * 31;
        result = (Long.hashCode(this.container) + result) * 31;
        result = (Long.hashCode(this.onSurface) + result) * 31;
        result = (Long.hashCode(this.onSurfaceVariant) + result) * 31;
        result = (Long.hashCode(this.outlineVariant) + result) * 31;
        result = (Long.hashCode(this.accentOnSurface) + result) * 31;
        result = (Long.hashCode(this.menuSurface) + result) * 31;
        result = (Long.hashCode(this.checkboxAccent) + result) * 31;
        result = (Long.hashCode(this.menuCheckboxAccent) + result) * 31;
        result = (Long.hashCode(this.background) + result) * 31;
        return Long.hashCode(this.card) + result;
    }

    @Override
    public final String toString() {
        String s = Color.toString_impl(this.accent);
        // onAccent is printed from the fixed value, so it is identical in every scheme.
        String s2 = Color.toString_impl(-4294967296L);
        String s3 = Color.toString_impl(this.surface);
        String s4 = Color.toString_impl(this.container);
        String s5 = Color.toString_impl(this.onSurface);
        String s6 = Color.toString_impl(this.onSurfaceVariant);
        String s7 = Color.toString_impl(this.outlineVariant);
        String s8 = Color.toString_impl(this.accentOnSurface);
        String s9 = Color.toString_impl(this.menuSurface);
        String s10 = Color.toString_impl(this.checkboxAccent);
        String s11 = Color.toString_impl(this.menuCheckboxAccent);
        String s12 = Color.toString_impl(this.background);
        String s13 = Color.toString_impl(this.card);
        var sb = new StringBuilder("CouiColorScheme(accent=");
        sb.append(s).append(", onAccent=").append(s2).append(", surface=");
        sb.append(s3).append(", container=").append(s4).append(", onSurface=");
        sb.append(s5).append(", onSurfaceVariant=").append(s6).append(", outlineVariant=");
        sb.append(s7).append(", accentOnSurface=").append(s8).append(", menuSurface=");
        sb.append(s9).append(", checkboxAccent=").append(s10).append(", menuCheckboxAccent=");
        sb.append(s11).append(", background=").append(s12).append(", card=");
        return sb.append(s13).append(")").toString();
    }
}
