package com.ralbevio.coui.switch_;

import androidx.compose.ui.graphics.Color;

import kotlin.ULong;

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
public final class CouiSwitchColors {
    /**
     * Each field is a packed Compose color stored in a long. Two instances are equal only when all
     * six values match bit for bit.
     */
    public long checkedTrack;
    public long uncheckedTrack;
    public long disabledCheckedTrack;
    public long disabledUncheckedTrack;
    public long disabledThumb;
    public long focusOutline;

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CouiSwitchColors)) return false;
        CouiSwitchColors o = (CouiSwitchColors) other;
        // The thumb term compares the fixed constant with itself, so it is always true. Only the
        // six fields decide equality.
        return ULong.equals_impl0(this.checkedTrack, o.checkedTrack)
            && ULong.equals_impl0(this.uncheckedTrack, o.uncheckedTrack)
            && ULong.equals_impl0(-4294967296L, -4294967296L)
            && ULong.equals_impl0(this.disabledCheckedTrack, o.disabledCheckedTrack)
            && ULong.equals_impl0(this.disabledUncheckedTrack, o.disabledUncheckedTrack)
            && ULong.equals_impl0(this.disabledThumb, o.disabledThumb)
            && ULong.equals_impl0(this.focusOutline, o.focusOutline);
    }

    @Override
    public int hashCode() {
        int result = Long.hashCode(this.checkedTrack);
        result = 31 * result + Long.hashCode(this.uncheckedTrack);
        // The fixed thumb value sits in the same slot it holds in equals and toString. Instances
        // with equal fields therefore always hash the same.
        result = 31 * result + Long.hashCode(-4294967296L);
        result = 31 * result + Long.hashCode(this.disabledCheckedTrack);
        result = 31 * result + Long.hashCode(this.disabledUncheckedTrack);
        result = 31 * result + Long.hashCode(this.disabledThumb);
        return 31 * result + Long.hashCode(this.focusOutline);
    }

    @Override
    public String toString() {
        // Each value is printed through Color's formatter rather than as a raw long. The thumb
        // always shows the fixed value.
        return "CouiSwitchColors(checkedTrack=" + Color.toString_impl(this.checkedTrack)
            + ", uncheckedTrack=" + Color.toString_impl(this.uncheckedTrack)
            + ", thumb=" + Color.toString_impl(-4294967296L)
            + ", disabledCheckedTrack=" + Color.toString_impl(this.disabledCheckedTrack)
            + ", disabledUncheckedTrack=" + Color.toString_impl(this.disabledUncheckedTrack)
            + ", disabledThumb=" + Color.toString_impl(this.disabledThumb)
            + ", focusOutline=" + Color.toString_impl(this.focusOutline)
            + ")";
    }
}
