/*
 * Nothing runs until iterator is called. Each call walks the source again, applies the step and
 * returns an iterator over a fresh list, so a Transform runs once per item per walk.
 */
package sequences;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import functions.Transform;

/**
 * One step over a sequence: kind 1 maps each item with a Transform, kind 0 sorts the items with a
 * Comparator (equal items keep their order).
 */
public final class StepSequence implements Iterable<Object> {
    public final Iterable<Object> sequence;
    public final Object step;
    public final int kind;

    public StepSequence(Iterable<Object> sequence, Object step, int kind) {
        this.sequence = sequence;
        this.step = step;
        this.kind = kind;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<Object> iterator() {
        List<Object> items = new ArrayList<>();
        for (Object item : sequence) {
            // A kind other than 0 or 1 neither maps nor sorts, so the items come out unchanged.
            items.add(kind == 1 ? ((Transform) step).apply(item) : item);
        }
        if (kind == 0) {
            items.sort((Comparator<Object>) step);
        }
        return items.iterator();
    }
}
