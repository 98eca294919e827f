/*
 * Adapts a Java iterator into a sequence guarded to run only once, and collects any sequence into
 * a list whose form depends on how many elements it yields.
 */
package kotlin.sequences;

import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.collections.EmptyList;
import kotlin.ranges.RangesKt;

public abstract class SequencesKt extends SequencesKt__SequencesJVMKt {
    /**
     * 返回一个只能迭代一次的 {@link kotlin.sequences.Sequence}，
     * 由 {@code Iterator} 实例支持。
     */
    public static Sequence asSequence(Iterator iterator) {
        // Forces a NullPointerException up front when the iterator is null.
        iterator.getClass();
        GeneratorSequence generator = new GeneratorSequence((byte) 2);
        generator.getInitialValue = iterator;
        // The fences order the field writes before each object is published.
        VarHandle.storeStoreFence();
        ConstrainedOnceSequence once = new ConstrainedOnceSequence();
        once.sequenceRef = new AtomicReference<>(generator);
        VarHandle.storeStoreFence();
        return once;
    }

    public static List toList(Sequence sequence) {
        Iterator it = sequence.iterator();
        // Empty input returns the shared empty list and a single element gets a one-item list, so
        // only two or more elements allocate an ArrayList.
        if (!it.hasNext()) {
            return EmptyList.INSTANCE;
        }
        Object item = it.next();
        if (!it.hasNext()) {
            return RangesKt.listOf(item);
        }
        ArrayList list = new ArrayList<>();
        list.add(item);
        while (it.hasNext()) {
            list.add(it.next());
        }
        return list;
    }
}
