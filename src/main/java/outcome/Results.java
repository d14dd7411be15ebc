/*
 * exceptionOf tells a failure apart without a cast: any value other than a FailedResult, null
 * included, answers null.
 */
package outcome;

public final class Results {
    private Results() {
    }

    /**
     * The exception held by a FailedResult, or null for any other value.
     */
    public static Throwable exceptionOf(Object result) {
        return result instanceof FailedResult ? ((FailedResult) result).exception : null;
    }
}
