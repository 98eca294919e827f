package com.ralbevio.coui.theme

import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Fixed type scale. The constructor takes no input and builds the same three styles every time.
 */
class CouiTypography {
    // Body is 16 sp and normal weight, with no line height or letter spacing given.
    // Each style gets its own PlatformTextStyle with includeFontPadding set to true.
    val body = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.SansSerif, platformStyle = PlatformTextStyle(true))

    // Label is 12 sp on a 16 sp line, with letter spacing 0.4.
    val label = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.SansSerif, letterSpacing = 0.4.sp, lineHeight = 16.sp, platformStyle = PlatformTextStyle(true))

    // Menu items are 14 sp Medium on a 20 sp line, with letter spacing 0.1.
    val menuItem = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.SansSerif, letterSpacing = 0.1.sp, lineHeight = 20.sp, platformStyle = PlatformTextStyle(true))

    override fun equals(other: Any?): Boolean {
        if (this !== other) {

            if (other !is CouiTypography) {
                return false
            }
            return this.body == other.body && this.label == other.label && this.menuItem == other.menuItem
        }
        return true
    }

    override fun hashCode(): Int {
        // 887503681 is 31^6, so the hash equals chaining six more zero terms after menuItem, one
        // per font family that toString shows as null.
        return (this.menuItem.hashCode() + ((this.label.hashCode() + (this.body.hashCode() * 31)) * 31)) * 887503681
    }

    // The six font families are printed as literal nulls; they are not fields.
    override fun toString() = "CouiTypography(body=" + this.body + ", label=" + this.label + ", menuItem=" + this.menuItem + ", chipLabelFontFamily=null, dialogTitleFontFamily=null, dialogMessageFontFamily=null, dialogButtonFontFamily=null, dialogInputFontFamily=null, dialogCounterFontFamily=null)"
}
