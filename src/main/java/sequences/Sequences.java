/*
 * Copies an Iterable's items, in order, into a new ArrayList; the cast to T is unchecked, so a
 * wrong item type fails only where an item is later used.
 */
package sequences;

import java.util.ArrayList;
import java.util.List;

public final class Sequences {
    private Sequences() {
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> toList(Iterable<?> sequence) {
        List<T> list = new ArrayList<>();
        for (Object item : sequence) {
            list.add((T) item);
        }
        return list;
    }
}
