/*
 * Builds a String array of the requested length for Collection.toArray(IntFunction), so lists
 * convert to String[]; every tag value gives the same kind of array.
 */
package io.github.dorrovio.mibandoplusbridge.fly.hook;

import java.util.function.IntFunction;

public final class StringArrayFactory implements IntFunction {
    public final byte switching_field;

    public StringArrayFactory(byte b) {
        this.switching_field = b;
    }

    @Override
    public final Object apply(int it) {
        switch (this.switching_field) {
            case 0:
                return new String[it];
            case 1:
                return new String[it];
            default:
                return new String[it];
        }
    }
}
