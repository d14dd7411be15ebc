/*
 * Answers a boxed Boolean, which FilterSequence compares against Boolean.valueOf(keepWhen).
 */
package sequences;

import functions.Transform;

/**
 * Answers true for null, so a FilterSequence that keeps false answers drops the nulls.
 */
public final class IsNullPredicate implements Transform {
    @Override
    public Object apply(Object obj) {
        return obj == null;
    }
}
