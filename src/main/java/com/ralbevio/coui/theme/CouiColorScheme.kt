package com.ralbevio.coui.theme

import androidx.compose.ui.graphics.Color

/**
 * Immutable set of theme colors, each built from a packed Compose Color given as a raw long. Several fields
 * are copies of constructor arguments rather than independent inputs.
 *
 * Only bits 128 and 4096 of i are read. For example, 6016 has both bits set and 1792 has
 * neither.
 */
class CouiColorScheme(accent: Long, surface: Long, container: Long, onSurface: Long, onSurfaceVariant: Long, outlineVariant: Long, background: Long, i: Int) {
    val accent = Color(accent.toULong())
    val surface = Color(surface.toULong())
    val container = Color(container.toULong())
    val onSurface = Color(onSurface.toULong())
    val onSurfaceVariant = Color(onSurfaceVariant.toULong())
    val outlineVariant = Color(outlineVariant.toULong())
    // Bits of i make accentOnSurface and card follow accent and container instead of the fixed colors
    val accentOnSurface = if (i and 128 != 0) this.accent else Color((-45988177638326272L).toULong())
    // menuSurface and checkboxAccent always mirror container and accent.
    val menuSurface = this.container
    val checkboxAccent = this.accent
    // This copies the already resolved accentOnSurface, so the assignment has to stay after
    // it.
    val menuCheckboxAccent = accentOnSurface
    val background = Color(background.toULong())
    val card = if (i and 4096 != 0) this.container else Color(1945555034729086976L.toULong())

    override fun equals(other: Any?): Boolean {
        if (this !== other) {

            if (other !is CouiColorScheme) {
                return false
            }
            // onAccent is not stored per instance, so it takes no part here.
            return accent == other.accent && surface == other.surface && container == other.container && onSurface == other.onSurface && onSurfaceVariant == other.onSurfaceVariant && outlineVariant == other.outlineVariant && accentOnSurface == other.accentOnSurface && menuSurface == other.menuSurface && checkboxAccent == other.checkboxAccent && menuCheckboxAccent == other.menuCheckboxAccent && background == other.background && card == other.card
        }
        return true
    }

    override fun hashCode(): Int {
        // Fields are folded in the same order as equals, including the fixed onAccent value, so
        // equal schemes hash the same.
        var result = accent.hashCode() * 31
        result = (Color.White.hashCode() + result) * 31
        result = (surface.hashCode() + result) * 31
        result = (container.hashCode() + result) * 31
        result = (onSurface.hashCode() + result) * 31
        result = (onSurfaceVariant.hashCode() + result) * 31
        result = (outlineVariant.hashCode() + result) * 31
        result = (accentOnSurface.hashCode() + result) * 31
        result = (menuSurface.hashCode() + result) * 31
        result = (checkboxAccent.hashCode() + result) * 31
        result = (menuCheckboxAccent.hashCode() + result) * 31
        result = (background.hashCode() + result) * 31
        return card.hashCode() + result
    }

    // onAccent is printed from the fixed value, so it is identical in every scheme.
    override fun toString() = "CouiColorScheme(accent=$accent, onAccent=${Color.White}, surface=$surface, " +
        "container=$container, onSurface=$onSurface, onSurfaceVariant=$onSurfaceVariant, " +
        "outlineVariant=$outlineVariant, accentOnSurface=$accentOnSurface, menuSurface=$menuSurface, " +
        "checkboxAccent=$checkboxAccent, menuCheckboxAccent=$menuCheckboxAccent, background=$background, card=$card)"
}
