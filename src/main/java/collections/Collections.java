package collections;

import java.util.List;

public final class Collections {
    /** An empty list that can't be changed. */
    public static final List EMPTY = java.util.Collections.EMPTY_LIST;

    private Collections() {
    }
}
