package com.ralbevio.coui.theme;

import androidx.compose.ui.text.PlatformTextStyle;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.FontFamily;
import androidx.compose.ui.text.font.FontWeight;
import androidx.core.os.BundleKt;

/**
 * Fixed type scale. The constructor takes no input and builds the same three styles every time.
 */
public final class CouiTypography {
    public final TextStyle body;
    public final TextStyle label;
    public final TextStyle menuItem;

    public CouiTypography() {
        // Body is 16 sp and normal weight, with no line height or letter spacing given (0L).
        long bodySize = BundleKt.getSp(16);
        var normalWeight = FontWeight.Normal;
        // Each style gets its own PlatformTextStyle with includeFontPadding set to true.
        var bodyPlatformStyle = new PlatformTextStyle(true);
        var bodyStyle = new TextStyle(0L, bodySize, normalWeight, null, FontFamily.SansSerif, 0L, 0, 0L, bodyPlatformStyle, null, 16252889);


        long labelSize = BundleKt.getSp(12);
        long labelLineHeight = BundleKt.getSp(16);
        // Label is 12 sp on a 16 sp line, with letter spacing 0.4 packed through BundleKt.pack.
        long labelLetterSpacing = BundleKt.pack(4294967296L, 0.4f);
        var labelPlatformStyle = new PlatformTextStyle(true);
        var labelStyle = new TextStyle(0L, labelSize, normalWeight, null, FontFamily.SansSerif, labelLetterSpacing, 0, labelLineHeight, labelPlatformStyle, null, 16121689);

        long menuSize = BundleKt.getSp(14);
        long menuLineHeight = BundleKt.getSp(20);
        // Menu items are 14 sp Medium on a 20 sp line, with letter spacing 0.1.
        var menuWeight = FontWeight.Medium;
        long menuLetterSpacing = BundleKt.pack(4294967296L, 0.1f);
        var menuPlatformStyle = new PlatformTextStyle(true);
        var menuItemStyle = new TextStyle(0L, menuSize, menuWeight, null, FontFamily.SansSerif, menuLetterSpacing, 0, menuLineHeight, menuPlatformStyle, null, 16121689);

        this.body = bodyStyle;
        this.label = labelStyle;
        this.menuItem = menuItemStyle;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {

            if (!(obj instanceof CouiTypography)) {
                return false;
            }
            var other = (CouiTypography) obj;
            return this.body.equals(other.body) && this.label.equals(other.label) && this.menuItem.equals(other.menuItem);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // 887503681 is 31^6, so the hash equals chaining six more zero terms after menuItem, one
        // per font family that toString shows as null.
        return (this.menuItem.hashCode() + ((this.label.hashCode() + (this.body.hashCode() * 31)) * 31)) * 887503681;
    }

    @Override
    public final String toString() {
        // The six font families are printed as literal nulls; they are not fields.
        return "CouiTypography(body=" + this.body + ", label=" + this.label + ", menuItem=" + this.menuItem + ", chipLabelFontFamily=null, dialogTitleFontFamily=null, dialogMessageFontFamily=null, dialogButtonFontFamily=null, dialogInputFontFamily=null, dialogCounterFontFamily=null)";
    }
}
