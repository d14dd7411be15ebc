/*
 * The private constructor leaves one shared instance, so results can be compared by identity.
 */
package outcome;

/**
 * The value of work that has nothing to return.
 */
public final class VoidValue {
    public static final VoidValue INSTANCE = new VoidValue();

    private VoidValue() {
    }
}
