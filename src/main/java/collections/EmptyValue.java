package collections;

import java.util.Map;

public final class EmptyValue {
    /** An empty map that can't be changed. */
    public static final Map INSTANCE = java.util.Collections.EMPTY_MAP;

    private EmptyValue() {
    }
}
