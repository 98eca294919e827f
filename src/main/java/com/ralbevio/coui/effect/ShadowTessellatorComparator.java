/*
 * Compares two objects either through one stored two-argument comparison or through a sequence of
 * key selectors, chosen by classId. target must be set to the matching type before compare is
 * called.
 */
package com.ralbevio.coui.effect;

import androidx.compose.runtime.Updater$$ExternalSyntheticLambda0;

import java.util.Comparator;

import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

public final class ShadowTessellatorComparator implements Comparator {

    // 0: 使用比较函数；其他: 依次按选择器比较
    public final byte classId;

    public Object target;

    public ShadowTessellatorComparator(byte classId) {
        this.classId = classId;
    }

    @Override // java.util.Comparator
    public final int compare(Object left, Object right) {
        byte id = this.classId;
        Object target = this.target;
        switch (id) {
            case 0:
                Updater$$ExternalSyntheticLambda0 comparison = (Updater$$ExternalSyntheticLambda0) target;
                // The comparison's result is cast to Number, so it must return a number whose sign
                // gives the order.
                return ((Number) comparison.invoke(left, right)).intValue();
            default:
                int result = 0;
                // Selectors run in order and the first nonzero result wins. An empty array returns
                // 0, treating every pair as equal.
                for (Function1 selector : (Function1[]) target) {
                    result = RangesKt.compareValues((Comparable) selector.invoke(left), (Comparable) selector.invoke(right));
                    if (result != 0) {
                        break;
                    }
                }
                return result;
        }
    }
}
