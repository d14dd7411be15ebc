/*
 * Filters eagerly: each iterator() call runs the predicate over the whole source and returns an
 * iterator over a fresh list, so later changes to the source appear on the next iteration. The
 * predicate must answer a Boolean, since any other answer, null included, never equals keepWhen
 * and drops the item.
 */
package sequences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import functions.Transform;

/**
 * Keeps the items whose predicate answer equals keepWhen.
 */
public final class FilterSequence implements Iterable<Object> {
    public final Iterable<Object> sequence;
    public final boolean keepWhen;
    public final Transform predicate;

    public FilterSequence(Iterable<Object> sequence, boolean keepWhen, Transform predicate) {
        this.sequence = sequence;
        this.keepWhen = keepWhen;
        this.predicate = predicate;
    }

    @Override
    public Iterator<Object> iterator() {
        List<Object> kept = new ArrayList<>();
        for (Object item : sequence) {
            if (Boolean.valueOf(keepWhen).equals(predicate.apply(item))) {
                kept.add(item);
            }
        }
        return kept.iterator();
    }
}
