/*
 * Records a first-draw diagnostic: a hardware flag, a packed two-int size and a progress float,
 * compared and hashed field by field.
 */
package com.ralbevio.coui.effect;

public final class SpotlightDiagnostic$FirstDraw implements SpotlightDiagnostic {

    public boolean hardware;

    /**
     * The high 32 bits hold the first dimension and the low 32 bits the second; (1080L << 32) |
     * 2400 prints as 1080 x 2400 in toString.
     */
    public long size;

    public float progress;

    public SpotlightDiagnostic$FirstDraw(boolean hardware, long size, float progress) {
        this.hardware = hardware;
        this.size = size;
        this.progress = progress;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SpotlightDiagnostic$FirstDraw)) {
            return false;
        }
        SpotlightDiagnostic$FirstDraw firstDraw = (SpotlightDiagnostic$FirstDraw) obj;
        // Float.compare makes two NaN progress values equal to each other.
        return this.hardware == firstDraw.hardware && this.size == firstDraw.size && Float.compare(this.progress, firstDraw.progress) == 0;
    }

    public final int hashCode() {
        return Float.hashCode(this.progress) + (Boolean.hashCode(this.hardware) * 31 + Long.hashCode(this.size)) * 31;
    }

    public final String toString() {
        return "FirstDraw(hardware=" + this.hardware + ", size=" + (int) (this.size >> 32) + " x " + (int) this.size + ", progress=" + this.progress + ')';
    }
}
