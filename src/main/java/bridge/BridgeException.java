/*
 * Unchecked, so failures from libXray calls propagate without a throws clause.
 */
package bridge;

/** A libXray call that failed or answered something unreadable. */
public final class BridgeException extends RuntimeException {
    public BridgeException(String message) {
        super(message);
    }
}
