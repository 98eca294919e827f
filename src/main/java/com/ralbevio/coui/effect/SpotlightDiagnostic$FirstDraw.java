package com.ralbevio.coui.effect;

import androidx.collection.ObjectListKt$$ExternalSyntheticOutline0;
import androidx.compose.ui.unit.IntSize;

public final class SpotlightDiagnostic$FirstDraw implements SpotlightDiagnostic {

    public boolean hardware;

    /**
     * A packed IntSize value, so it is compared and printed through the IntSize helpers rather
     * than as a plain long.
     */
    public long size;

    public float progress;

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SpotlightDiagnostic$FirstDraw)) {
            return false;
        }
        SpotlightDiagnostic$FirstDraw firstDraw = (SpotlightDiagnostic$FirstDraw) obj;
        // All three fields take part, so two first draws with equal size and progress but
        // different hardware flags differ.
        return this.hardware == firstDraw.hardware && IntSize.equals_impl0(this.size, firstDraw.size) && Float.compare(this.progress, firstDraw.progress) == 0;
    }

    public final int hashCode() {
        return Float.hashCode(this.progress) + ObjectListKt$$ExternalSyntheticOutline0.m(Boolean.hashCode(this.hardware) * 31, 31, this.size);
    }

    public final String toString() {
        return "FirstDraw(hardware=" + this.hardware + ", size=" + IntSize.toString_impl(this.size) + ", progress=" + this.progress + ')';
    }
}
