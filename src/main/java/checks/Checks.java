/*
 * areEqual treats two nulls as equal, and throwUninitialized always throws an
 * IllegalStateException that names the field.
 */
package checks;

import java.util.Objects;

/**
 * Null-safe equality and the check for a field that was never set.
 */
public final class Checks {
    private Checks() {
    }

    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }

    public static void throwUninitialized(String name) {
        throw new IllegalStateException(name + " has not been initialized");
    }
}
