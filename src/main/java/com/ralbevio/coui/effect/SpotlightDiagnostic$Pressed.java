/*
 * Stateless press diagnostic shared through INSTANCE; every instance is equal and returns the same
 * fixed hash code.
 */
package com.ralbevio.coui.effect;

public final class SpotlightDiagnostic$Pressed implements SpotlightDiagnostic {
    public static final SpotlightDiagnostic$Pressed INSTANCE = new SpotlightDiagnostic$Pressed();

    public final boolean equals(Object obj) {
        return this == obj || (obj instanceof SpotlightDiagnostic$Pressed);
    }

    public final int hashCode() {
        return -1897540722;
    }

    public final String toString() {
        return "Pressed";
    }
}
