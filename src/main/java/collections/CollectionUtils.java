/*
 * Copies into a new ArrayList so later changes to either side stay apart; a null collection throws
 * NullPointerException.
 */
package collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    /** A new list holding the collection's items in its order. */
    public static List toList(Collection collection) {
        return new ArrayList<>(collection);
    }
}
