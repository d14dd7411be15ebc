/*
 * Wraps a thrown exception as an ordinary value, so a result can carry a failure;
 * Results.exceptionOf unwraps it.
 */
package outcome;

/**
 * Stands in place of a value whose computation threw.
 */
public final class FailedResult {
    public final Throwable exception;

    public FailedResult(Throwable exception) {
        this.exception = exception;
    }
}
