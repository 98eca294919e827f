/*
 * Records a release diagnostic holding only a progress value, with equality, hash and text all
 * based on it.
 */
package com.ralbevio.coui.effect;

public final class SpotlightDiagnostic$Released implements SpotlightDiagnostic {

    public float progress;

    public SpotlightDiagnostic$Released(float progress) {
        this.progress = progress;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SpotlightDiagnostic$Released)) {
            return false;
        }
        // Float.compare treats two NaN values as equal, but 0.0 and -0.0 as different.
        return Float.compare(this.progress, ((SpotlightDiagnostic$Released) obj).progress) == 0;
    }

    public final int hashCode() {
        return Float.hashCode(this.progress);
    }

    public final String toString() {
        return "Released(progress=" + this.progress + ')';
    }
}
