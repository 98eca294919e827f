package com.ralbevio.coui.dialog;

import androidx.compose.ui.graphics.Color;

import kotlin.ULong;

/**
 * Immutable dialog action colours as packed Color longs. The constructor order (surface, content,
 * disabledSurface, disabledContent) differs from the field declaration order, so positional
 * arguments must follow the constructor.
 */
public final class CouiDialogActionColors {
    public final long content;
    public final long disabledContent;
    public final long disabledSurface;
    public final long surface;

    public CouiDialogActionColors(long surface, long content, long disabledSurface, long disabledContent) {
        this.surface = surface;
        this.content = content;
        this.disabledSurface = disabledSurface;
        this.disabledContent = disabledContent;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CouiDialogActionColors)) {
            return false;
        }
        CouiDialogActionColors other = (CouiDialogActionColors) obj;
        // Fields compare in constructor order, surface first, by raw 64-bit value.
        if (!ULong.equals_impl0(this.surface, other.surface)) {
            return false;
        }
        if (!ULong.equals_impl0(this.content, other.content)) {
            return false;
        }
        if (!ULong.equals_impl0(this.disabledSurface, other.disabledSurface)) {
            return false;
        }
        return ULong.equals_impl0(this.disabledContent, other.disabledContent);
    }

    public final int hashCode() {
        // Hashes the same four fields equals compares, in constructor order with multiplier 31, so
        // equal objects hash alike.
        int surfaceHash = Long.hashCode(this.surface);
        return Long.hashCode(this.disabledContent) + ((Long.hashCode(this.disabledSurface) + ((Long.hashCode(this.content) + (surfaceHash * 31)) * 31)) * 31);
    }

    public final String toString() {
        String surfaceText = Color.toString_impl(this.surface);
        String contentText = Color.toString_impl(this.content);
        String disabledSurfaceText = Color.toString_impl(this.disabledSurface);
        String disabledContentText = Color.toString_impl(this.disabledContent);
        StringBuilder sb = new StringBuilder("CouiDialogActionColors(surface=");
        sb.append(surfaceText);
        sb.append(", content=");
        sb.append(contentText);
        sb.append(", disabledSurface=");
        sb.append(disabledSurfaceText);
        sb.append(", disabledContent=");
        sb.append(disabledContentText);
        sb.append(")");
        return sb.toString();
    }
}
