package com.ralbevio.coui.effect;

import java.util.ArrayList;
import java.util.Comparator;

import kotlin.ranges.RangesKt;

/**
 * Sorts indices by the values they point to. values must be set before sorting and must
 * hold an entry for every index that is compared.
 */
public final class FloatingBallSlotsComparator implements Comparator {

    // 0: 按 Integer 值比较索引；其他: 按 Float 值比较索引
    public final byte classId;

    // 被排序的索引所指向的值
    public ArrayList values;

    public FloatingBallSlotsComparator(byte classId) {
        this.classId = classId;
    }

    @Override // java.util.Comparator
    public final int compare(Object left, Object right) {
        switch (this.classId) {
            case 0:
                int leftIndex = ((Number) left).intValue();
                ArrayList values = this.values;
                // Entries must be Integer here and Float in the default branch, or the cast throws
                // ClassCastException.
                return RangesKt.compareValues((Integer) values.get(leftIndex), (Integer) values.get(((Number) right).intValue()));
            default:
                int leftIndex2 = ((Number) left).intValue();
                ArrayList values2 = this.values;
                return RangesKt.compareValues((Float) values2.get(leftIndex2), (Float) values2.get(((Number) right).intValue()));
        }
    }
}
