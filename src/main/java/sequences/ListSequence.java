/*
 * Lets any list be walked as an Iterable of Object by handing out the list's own iterator, not a
 * copy, so changes made to the list show in the next walk.
 */
package sequences;

import java.util.Iterator;
import java.util.List;

/**
 * A list walked in its order. Kind 1, a list, is the only kind there is.
 */
public final class ListSequence implements Iterable<Object> {
    public final int kind;
    public final List<?> list;

    public ListSequence(int kind, List<?> list) {
        this.kind = kind;
        this.list = list;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<Object> iterator() {
        return (Iterator<Object>) list.iterator();
    }
}
