package com.ralbevio.coui.menu;

import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.graphics.Shape;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.unit.Dp;

import com.ralbevio.coui.checkbox.CouiCheckboxColors;

import kotlin.ULong;

/**
 * 上下文菜单的样式配置，收敛配色、形状、字体与复选框。
 */
public final class CouiMenuStyle {

    /**
     * 上下文菜单的配色。
     */
    public CouiMenuColors colors;
    /**
     * 菜单面板的形状。
     */
    public Shape shape;
    /**
     * 每个菜单项背景使用的形状。
     */
    public Shape itemShape;
    /**
     * 勾选菜单项中复选框指示器的形状。
     */
    public Shape checkboxShape;
    /**
     * 复选框使用的边框形状。
     */
    public Shape checkboxBorderShape;
    /**
     * 复选框指示器的颜色。
     */
    public CouiCheckboxColors checkboxColors;
    /**
     * 普通菜单项使用的文本样式。
     */
    public TextStyle itemTextStyle;
    /**
     * 分组标题使用的文本样式。
     */
    public TextStyle headerTextStyle;
    /**
     * 主题色调（打包的颜色值）。
     */
    public long themeTint;
    /**
     * 是否使用深色主题。
     */
    public Boolean dark;

    /**
     * Every field is compared with equals(), so a null field, including a null dark, throws
     * NullPointerException instead of returning false. The radius term compares two constants and
     * is the same for every instance.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CouiMenuStyle)) return false;
        CouiMenuStyle that = (CouiMenuStyle) other;
        // radius 恒为 Dp.Unspecified（NaN）
        return colors.equals(that.colors) &&
                shape.equals(that.shape) &&
                itemShape.equals(that.itemShape) &&
                checkboxShape.equals(that.checkboxShape) &&
                checkboxBorderShape.equals(that.checkboxBorderShape) &&
                checkboxColors.equals(that.checkboxColors) &&
                Dp.equals_impl0(Float.NaN, Float.NaN) &&
                itemTextStyle.equals(that.itemTextStyle) &&
                headerTextStyle.equals(that.headerTextStyle) &&
                ULong.equals_impl0(themeTint, that.themeTint) &&
                dark.equals(that.dark);
    }

    /**
     * Fields are mixed with multiplier 31 in the same order as equals. The constant radius term
     * and the spotlightDiffuse step keep the field order matching toString.
     */
    @Override
    public int hashCode() {
        int result = colors.hashCode();
        result = 31 * result + shape.hashCode();
        result = 31 * result + itemShape.hashCode();
        result = 31 * result + checkboxShape.hashCode();
        result = 31 * result + checkboxBorderShape.hashCode();
        result = 31 * result + checkboxColors.hashCode();
        result = 31 * result + Float.hashCode(Float.NaN);
        result = 31 * result + itemTextStyle.hashCode();
        result = 31 * result + headerTextStyle.hashCode();
        // This hashes the same 64 bits that ULong.equals_impl0 compares, so equal tints always
        // hash equal.
        result = 31 * result + Long.hashCode(themeTint);
        // spotlightDiffuse 恒为 null，贡献 0
        result = 31 * result;
        // A null dark throws NullPointerException here.
        result = 31 * result + dark.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // The tint is printed as a Color, not as a raw number.
        return "CouiMenuStyle(" +
                "colors=" + colors +
                ", shape=" + shape +
                ", itemShape=" + itemShape +
                ", checkboxShape=" + checkboxShape +
                ", checkboxBorderShape=" + checkboxBorderShape +
                ", checkboxColors=" + checkboxColors +
                ", radius=" + Dp.toString_impl(Float.NaN) +
                ", itemTextStyle=" + itemTextStyle +
                ", headerTextStyle=" + headerTextStyle +
                ", themeTint=" + Color.toString_impl(themeTint) +
                ", spotlightDiffuse=null" +
                ", dark=" + dark +
                ")";
    }
}
