/*
 * Holds the complete look of a context menu as one value: colors, panel and item shapes, checkbox
 * shapes and colors, text styles, a tint and an optional dark flag. The hand-written equals,
 * hashCode and toString let two styles built from equal parts compare, hash and print as the same
 * value. equals and hashCode read the same ten fields, so equal styles always share a hash.
 */
package com.ralbevio.coui.menu

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

import com.ralbevio.coui.checkbox.CouiCheckboxColors

/**
 * 上下文菜单的样式配置，收敛配色、形状、字体与复选框。
 */
class CouiMenuStyle(
    /**
     * 上下文菜单的配色。
     */
    val colors: CouiMenuColors,
    /**
     * 菜单面板的形状。
     */
    val shape: Shape,
    /**
     * 每个菜单项背景使用的形状。
     */
    val itemShape: Shape,
    /**
     * 勾选菜单项中复选框指示器的形状。
     */
    val checkboxShape: Shape,
    /**
     * 复选框使用的边框形状。
     */
    val checkboxBorderShape: Shape,
    /**
     * 复选框指示器的颜色。
     */
    val checkboxColors: CouiCheckboxColors,
    /**
     * 普通菜单项使用的文本样式。
     */
    val itemTextStyle: TextStyle,
    /**
     * 分组标题使用的文本样式。
     */
    val headerTextStyle: TextStyle,
    /**
     * 主题色调（打包的颜色值）。
     */
    val themeTint: Color,
    /**
     * 是否使用深色主题。
     */
    val dark: Boolean?,
) {

    /**
     * Every field is compared with equals(), and a null dark compares equal only to a null dark.
     * The radius term compares two constants and is the same for every
     * instance.
     */
    override fun equals(other: Any?): Boolean {
        // The same reference is equal without comparing any field.
        if (this === other) return true
        // Kotlin classes are final unless marked open, so this check accepts only other
        // CouiMenuStyle instances; anything else, null included, is unequal.
        if (other !is CouiMenuStyle) return false
        // radius 恒为 Dp.Unspecified（NaN）
        return colors.equals(other.colors) &&
                shape.equals(other.shape) &&
                itemShape.equals(other.itemShape) &&
                checkboxShape.equals(other.checkboxShape) &&
                checkboxBorderShape.equals(other.checkboxBorderShape) &&
                checkboxColors.equals(other.checkboxColors) &&
                Dp.Unspecified.equals(Dp.Unspecified) &&
                itemTextStyle.equals(other.itemTextStyle) &&
                headerTextStyle.equals(other.headerTextStyle) &&
                themeTint.equals(other.themeTint) &&
                dark == other.dark
    }

    /**
     * Folds each field's hash in declaration order with the usual multiply-by-31 step; Int
     * overflow wraps silently.
     */
    override fun hashCode(): Int {
        var result = colors.hashCode()
        result = 31 * result + shape.hashCode()
        result = 31 * result + itemShape.hashCode()
        result = 31 * result + checkboxShape.hashCode()
        result = 31 * result + checkboxBorderShape.hashCode()
        result = 31 * result + checkboxColors.hashCode()
        // Float.NaN.hashCode() is the same for every instance, so this term shifts all hashes
        // alike and never separates two styles.
        result = 31 * result + Float.NaN.hashCode()
        result = 31 * result + itemTextStyle.hashCode()
        result = 31 * result + headerTextStyle.hashCode()
        result = 31 * result + themeTint.hashCode()
        // spotlightDiffuse 恒为 null，贡献 0
        result = 31 * result
        // A null dark contributes 0.
        result = 31 * result + (dark?.hashCode() ?: 0)
        return result
    }

    /**
     * Prints the fields in declaration order, plus fixed radius and spotlightDiffuse entries that
     * are identical in every instance.
     */
    override fun toString(): String {
        return "CouiMenuStyle(" +
                "colors=" + colors +
                ", shape=" + shape +
                ", itemShape=" + itemShape +
                ", checkboxShape=" + checkboxShape +
                ", checkboxBorderShape=" + checkboxBorderShape +
                ", checkboxColors=" + checkboxColors +
                ", radius=" + Dp.Unspecified +
                ", itemTextStyle=" + itemTextStyle +
                ", headerTextStyle=" + headerTextStyle +
                ", themeTint=" + themeTint +
                ", spotlightDiffuse=null" +
                ", dark=" + dark +
                ")"
    }
}
