package com.ralbevio.coui.switch_

import androidx.compose.ui.graphics.Color

/**
 * Color set for CouiSwitch.
 *
 * checkedTrack           Fill color for the checked track.
 * uncheckedTrack         Fill color for the unchecked track.
 * disabledCheckedTrack   Fill color for the checked track in disabled state.
 * disabledUncheckedTrack Fill color for the unchecked track in disabled state.
 * disabledThumb          Fill color for the thumb in disabled state.
 * focusOutline           Outline color used for focus.
 *
 * The thumb color is fixed to white (packed value -4294967296L).
 */
class CouiSwitchColors(
    /**
     * Each field is a Compose color. Two instances are equal only when all
     * six values match bit for bit.
     */
    var checkedTrack: Color,
    var uncheckedTrack: Color,
    var disabledCheckedTrack: Color,
    var disabledUncheckedTrack: Color,
    var disabledThumb: Color,
    var focusOutline: Color,
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CouiSwitchColors) return false
        // The fixed thumb takes no part; only the six fields decide equality.
        return this.checkedTrack == other.checkedTrack
            && this.uncheckedTrack == other.uncheckedTrack
            && this.disabledCheckedTrack == other.disabledCheckedTrack
            && this.disabledUncheckedTrack == other.disabledUncheckedTrack
            && this.disabledThumb == other.disabledThumb
            && this.focusOutline == other.focusOutline
    }

    override fun hashCode(): Int {
        var result = this.checkedTrack.hashCode()
        result = 31 * result + this.uncheckedTrack.hashCode()
        // The fixed thumb value sits in the same slot it holds in toString. Instances
        // with equal fields therefore always hash the same.
        result = 31 * result + Color.White.hashCode()
        result = 31 * result + this.disabledCheckedTrack.hashCode()
        result = 31 * result + this.disabledUncheckedTrack.hashCode()
        result = 31 * result + this.disabledThumb.hashCode()
        return 31 * result + this.focusOutline.hashCode()
    }

    // Each value is printed through Color's formatter rather than as a raw long. The thumb
    // always shows the fixed value.
    override fun toString() = "CouiSwitchColors(checkedTrack=" + this.checkedTrack +
        ", uncheckedTrack=" + this.uncheckedTrack +
        ", thumb=" + Color.White +
        ", disabledCheckedTrack=" + this.disabledCheckedTrack +
        ", disabledUncheckedTrack=" + this.disabledUncheckedTrack +
        ", disabledThumb=" + this.disabledThumb +
        ", focusOutline=" + this.focusOutline +
        ")"
}
